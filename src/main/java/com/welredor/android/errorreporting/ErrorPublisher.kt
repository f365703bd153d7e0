/*
 * Uploads locally stored error records to the error API while the device is online. publish turns
 * connectivity into an online flag, and each time the device comes online it subscribes to the
 * DAO's stream of unpublished errors. Going offline disposes that subscription and waits. Each
 * non-empty list is sent record by record through publishError, which swallows failures so one bad
 * upload does not end the stream; unsent records stay for a later emission.
 */
package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException

import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function

import org.reactivestreams.Publisher

import retrofit2.HttpException

internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    internal fun publish(): Completable =
        networkConnectivityProvider.observable
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable {
                when (it) {
                    true -> doPublishErrors()
                    false -> Completable.never()
                }
            }

    private fun doPublishErrors() =
        dao
            .unpublishedErrors()
            .doOnError {
                // This runs before onErrorResumeNext turns the failure into an empty stream, so an
                // oversized row wipes the whole table and publishing then stops until connectivity
                // changes again.
                when (it) {
                    is SQLiteBlobTooBigException -> dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext(Function<Throwable, Publisher<List<ErrorEntity>>> {
                when (it) {
                    is SQLiteBlobTooBigException -> Flowable.empty()
                    else -> Flowable.error(it)
                }
            })
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish errors")
            .flatMapCompletable { events ->

                Observable.fromIterable(events)
                    .flatMapCompletable { event -> publishError(event) }
            }

    internal fun publishError(error: ErrorEntity): Completable {

        // The Completable is briefly made a Single so the handler's retry transformer can wrap it,
        // and the record is marked reported on success.
        return api.reportError(error.toReportErrorBody())
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnError {
                // Client-error responses also mark the record reported, so a rejected record is
                // not resent on every pass; other failures leave it unpublished.
                if (it is HttpException && it.code().isClientError()) {
                    dao.setReported(error.id)
                }
            }
            .doOnComplete { dao.setReported(error.id) }
            .onErrorComplete()
    }

    /**
     * stackTrace is sent as errorStack and additionalDetails as clientInfo.
     */
    private fun ErrorEntity.toReportErrorBody(): ReportErrorBody =
        ReportErrorBody(
            userId = userId,
            domain = domain,
            url = url,
            referrer = referrer,
            errorMessage = errorMessage,
            errorStack = stackTrace,
            clientInfo = additionalDetails,
            userAgent = userAgent
        )
}
