// Stand-in for the audience analytics SDK's error upload API (analytics service, not available here).
package com.welredor.android.errorreporting.api

import com.welredor.android.errorreporting.api.model.ReportErrorBody
import io.reactivex.Completable

interface ErrorApi {
    fun reportError(body: ReportErrorBody): Completable
}
