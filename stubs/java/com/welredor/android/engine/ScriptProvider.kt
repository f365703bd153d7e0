// Stand-in for the audience analytics SDK's tracking script source (analytics service, not available here).
package com.welredor.android.engine

import io.reactivex.Observable

interface ScriptProvider {
    val script: Observable<String>
}
