// Stand-in for the audience analytics SDK's shared helpers and user agent source, as its internal error and alias
// publishers use them (analytics service, not available here).
package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.model.RequestError
import com.welredor.android.logging.Logger
import io.reactivex.Flowable
import retrofit2.HttpException

interface UserAgentProvider {
    fun getUserAgent(): String
}

/** An error the service answered, with the message from its error body when there is one. */
class WelredorException(message: String?, cause: Throwable) : Exception(message, cause)

/** Logs each item that passes, after the given message. */
fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> = doOnNext { logger.v { "$message: $it" } }

fun Int.isClientError(): Boolean = this in 400..499

/** Turns an HTTP error into a WelredorException carrying the service's error message; other errors stay. */
fun mapToWelredorException(throwable: Throwable, errorAdapter: JsonAdapter<RequestError>): Throwable {
    if (throwable !is HttpException) return throwable
    val error = try {
        throwable.response()?.errorBody()?.string()?.let { errorAdapter.fromJson(it) }
    } catch (e: Exception) {
        null
    }
    return WelredorException(error?.message ?: throwable.message(), throwable)
}
