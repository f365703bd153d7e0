// Stand-in for the audience analytics SDK's Room type converter of ErrorEntity's time (analytics service, not available
// here).
package com.welredor.android.errorreporting.db.model

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}
