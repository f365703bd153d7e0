package com.welredor.android.errorreporting.db.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Date

/**
 * The index on published lets queries filter rows by that column without scanning the whole table.
 */
@Entity(
    tableName = "error",
    indices = [
        Index("published")
    ]
)
internal data class ErrorEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @TypeConverters(DateConverter::class)
    val time: Date,
    val published: Boolean,
    val userId: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String?,
    val userAgent: String
)
