// Stand-in for the audience analytics SDK's logger interface (analytics service, not available here).
package com.welredor.android.logging

interface Logger {
    fun v(message: () -> String)
    fun e(throwable: Throwable?, message: () -> String)
}
