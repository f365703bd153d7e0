// Stand-in for the audience analytics SDK's user id source (analytics service, not available here).
package com.welredor.android.identify

import io.reactivex.Observable

interface UserIdProvider {
    fun userIdObservable(): Observable<String>
}
