// Stand-in for the audience analytics SDK's stored error rows, the Room DAO of ErrorEntity (analytics service, not
// available here).
package com.welredor.android.errorreporting.db

import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import java.util.Date

internal interface ErrorDao {
    fun unpublishedErrors(): Flowable<List<ErrorEntity>>
    fun countErrors(since: Date): Flowable<Int>
    fun reportError(error: ErrorEntity)
    fun setReported(id: Long)
    fun dropErrors(before: Date)
    fun deleteAllErrors()
}
