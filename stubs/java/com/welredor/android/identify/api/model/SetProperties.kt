// Stand-in for the audience analytics SDK's alias properties request and answer (analytics service, not available here).
package com.welredor.android.identify.api.model

data class SetPropertiesBody(val properties: Map<String, String>)

data class SetPropertiesResponse(val welredorId: String)
