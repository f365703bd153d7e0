// Stand-in for the audience analytics SDK's remote configuration source (analytics service, not available here).
package com.welredor.android.config

import io.reactivex.Observable

/** How many errors may be stored within how many seconds. */
data class Config(val errorQuotaPeriodInSeconds: Int, val errorQuotaLimit: Int)

interface ConfigProvider {
    val configuration: Observable<Config>
}
