package errors

import io.ktor.client.statement.HttpResponse

/**
 * Illegal state tied to a response, with an optional cause and message.
 */
class ResponseStateException(
        private val response: HttpResponse? = null,
        override val cause: Throwable? = null,
        override val message: String? = null) : IllegalStateException()
