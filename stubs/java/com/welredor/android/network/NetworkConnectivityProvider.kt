// Stand-in for the audience analytics SDK's network state source (analytics service, not available here).
package com.welredor.android.network

import io.reactivex.Observable

interface NetworkConnectivityProvider {
    val observable: Observable<Status>

    enum class Status { CONNECTED, NOT_CONNECTED }
}
