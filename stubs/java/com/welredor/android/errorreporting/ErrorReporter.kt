// Stand-in for the audience analytics SDK's error reporter interface (analytics service, not available here).
package com.welredor.android.errorreporting

interface ErrorReporter {
    fun report(message: String, throwable: Throwable?)
}
