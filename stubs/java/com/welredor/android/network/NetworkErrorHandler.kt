// Stand-in for the audience analytics SDK's network error handling (analytics service, not available here).
package com.welredor.android.network

import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import java.io.IOException

class NetworkErrorHandler(private val connectivity: NetworkConnectivityProvider) {

    /** A call that failed for want of a network runs again once the network has been lost and is back. */
    fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { single ->
        single.retryWhen { errors ->
            errors.flatMap { error ->
                if (error !is IOException) Flowable.error<Any>(error)
                else connectivity.observable
                    .skipWhile { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                    .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                    .firstElement()
                    .toFlowable()
                    .cast(Any::class.java)
            }
        }
    }
}
