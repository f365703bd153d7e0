// Stand-in for the audience analytics SDK's stored alias with the properties still to publish (analytics service, not
// available here).
package com.welredor.android.identify.db.model

internal data class AliasEntity(
    val welredorId: String,
    val properties: Map<String, String>,
    val published: Boolean
)
