// Stand-in for the audience analytics SDK's stored aliases, the Room DAO of AliasEntity (analytics service, not available
// here).
package com.welredor.android.identify.db

import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

internal interface AliasDao {
    fun stalePropertyAliases(): Flowable<List<AliasEntity>>
    fun insertAliases(vararg aliases: AliasEntity)
}
