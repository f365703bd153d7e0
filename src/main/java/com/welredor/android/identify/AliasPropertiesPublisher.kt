/*
 * Pushes alias properties that AliasDao reports as stale to the identify API and records each
 * outcome. publish() reads the stale lists from the DAO, drops empty ones and splits each list
 * into single aliases that pass through processAliasTransformer. Each alias makes one
 * setProperties call whose response or mapped error is wrapped in an Either. Successes are written
 * back marked published, and errors other than IOException go to ErrorReporter. The returned
 * Completable discards these results and completes only when the DAO stream completes.
 */
package com.welredor.android.identify

import arrow.core.Either
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.logging.Logger
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import java.io.IOException

/**
 * Sends out set alias properties requests
 */
internal class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {
    /**
     * Errors become Left values instead of stream errors, so one failed request does not end the
     * stream for the other aliases; flatMap may run the requests at the same time and does not
     * keep their order.
     */
    private val processAliasTransformer = FlowableTransformer<AliasEntity, Either<Throwable, SetPropertiesResponse>> { flowable: Flowable<AliasEntity> ->
        flowable
            .flatMap { alias ->
                api.setProperties(alias.welredorId, SetPropertiesBody(alias.properties))
                    .map<Either<Throwable, SetPropertiesResponse>> { Either.right(it) }
                    .onErrorReturn { Either.left(mapToWelredorException(it, errorAdapter)) }
                    .doOnSuccess { result ->
                        when (result) {
                            is Either.Right -> {
                                // Runs only after a successful response; the stored copy has
                                // published set to true.
                                dao.insertAliases(alias.copy(published = true))
                                logger.v { "Alias properties published: ${result.b}" }
                            }
                            is Either.Left -> {
                                val err = result.a

                                // An IOException is not reported, and the stored alias is left
                                // unchanged in every error case.
                                if (err !is IOException) {
                                    errorReporter.report("Unable to publish alias properties: $alias", err)
                                }
                            }
                        }
                    }
                    .toFlowable()
            }
    }

    internal fun publish(): Completable =
        dao
            .stalePropertyAliases()
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish alias properties")
            .flatMap {
                Flowable
                    .fromIterable(it)
                    .compose(processAliasTransformer)
            }
            .ignoreElements()
}
