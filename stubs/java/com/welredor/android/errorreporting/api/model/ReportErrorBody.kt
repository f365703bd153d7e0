// Stand-in for the audience analytics SDK's error upload body (analytics service, not available here).
package com.welredor.android.errorreporting.api.model

data class ReportErrorBody(
    val userId: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val errorMessage: String,
    val errorStack: String?,
    val clientInfo: String?,
    val userAgent: String
)
