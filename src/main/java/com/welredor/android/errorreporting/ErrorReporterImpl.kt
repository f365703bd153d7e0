/*
 * Stores error reports in the local error table under a rolling quota, to be uploaded later.
 * report reads the current user id, configuration and script header once and counts errors against
 * the quota window. It inserts a new entity only below the limit, then prunes with the same
 * cutoff. The method is synchronized, and the reportingError flag makes any report raised while
 * one is in progress be logged instead of stored. The flag is cleared when report returns, so it
 * covers only work done before the reactive chain continues on its own.
 */
package com.welredor.android.errorreporting

import arrow.core.getOrElse
import arrow.core.toOption

import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.logging.Logger

import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.HttpException

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val scriptProvider: ScriptProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val manufacturer: String,
    private val osVersion: String,
    private val appId: String,
    private val appVersion: String,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    /**
     * True only while report's body runs; checked on entry to break report loops.
     */
    private val reportingError = AtomicBoolean()

    @Synchronized
    override fun report(message: String, throwable: Throwable?) {
        // Ignore HttpExceptions
        if (throwable is HttpException) {
            return
        }

        // Bail if an exception was thrown while reporting an error. Any further exception should
        // just be logged rather than reported
        if (reportingError.get()) {
            logger.e(IllegalStateException("Loop detected")) { "Loop detected while reporting error" }
            return
        }

        try {
            reportingError.set(true)

            // Each source is cut to its first value, so a report never waits for later emissions.
            val userId = userIdProvider.userIdObservable().firstOrError()
            val config = configProvider.configuration.firstOrError()
            val script = scriptProvider.script.firstOrError()
                .map {
                    SCRIPT_HEADER_REGEX
                        .matchEntire(it)
                        .toOption()
                        .map { match -> match.groupValues[1].take(MAX_EXTRACTED_HEADER_SIZE) }
                        .getOrElse { "" }
                }
                .onErrorReturn { "" }

            // A failure of the user id or configuration source ends the chain and is only logged.
            // The disposable from subscribeBy is not kept.
            Singles
                .zip(userId, config, script)
                .flatMapCompletable { (userId, config, script) ->
                    val endTimeOfWindow = Date(currentTimeFunc() - (config.errorQuotaPeriodInSeconds * 1000L))
                    // With a 60-second period at time 1,000,000 ms the cutoff is 940,000 ms. With
                    // errorQuotaLimit 10 the error is stored when countErrors returns 9 and
                    // skipped at 10.
                    dao.countErrors(endTimeOfWindow).firstOrError()
                        .doOnSuccess { errorCount ->
                            if (errorCount < config.errorQuotaLimit) {
                                // The clock is read again instead of reusing the cutoff's reading,
                                // so the stored time can be slightly later.
                                val time = currentTimeFunc()

                                // Truncate the message size
                                dao.reportError(
                                    ErrorEntity(
                                        time = Date(time),
                                        published = false,
                                        userId = userId,
                                        domain = "$appId ($appVersion)",
                                        url = "$manufacturer ($osVersion)",
                                        referrer = script,
                                        errorMessage = message.take(MAX_SIZE),
                                        stackTrace = throwable?.stackTraceToString(),
                                        additionalDetails = "Android SDK v1.5.10 (35)",
                                        userAgent = userAgentProvider.getUserAgent()
                                    )
                                )
                            }

                            // Runs whether or not the new error was stored.
                            dao.dropErrors(endTimeOfWindow)
                        }.ignoreElement()
                }.subscribeBy(
                    onError = { logger.e(it) { "Could not report error" } }
                )
        } catch (t: Throwable) {
            // Exceptions thrown while building the chain are logged and never reach the caller.
            logger.e(t, { "Error while reporting error" })
        } finally {
            reportingError.set(false)
        }
    }

    private fun Throwable.stackTraceToString(): String {
        val output = ByteArrayOutputStream()
        printStackTrace(PrintStream(output))
        return output.toString("UTF-8")
    }

    companion object {
        /**
         * The limit is in characters, since take counts chars rather than bytes.
         */
        private const val MAX_SIZE = 10240 // Maximum size a single error message should be
        internal const val MAX_EXTRACTED_HEADER_SIZE = 100 // Maximum size of the extracted header
        internal val SCRIPT_HEADER_REGEX = "/\\*\\! (.*) \\*/.*".toRegex(setOf(RegexOption.DOT_MATCHES_ALL))
    }
}
