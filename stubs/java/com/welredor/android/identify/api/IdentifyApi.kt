// Stand-in for the audience analytics SDK's identity API (analytics service, not available here).
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import io.reactivex.Single

interface IdentifyApi {
    fun setProperties(welredorId: String, body: SetPropertiesBody): Single<SetPropertiesResponse>
}
