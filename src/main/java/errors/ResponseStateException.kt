package errors

import yp.c_2

/**
 * Illegal state tied to a response, with an optional cause and message.
 */
class ResponseStateException(
        private val response: c_2? = null,
        override val cause: Throwable? = null,
        override val message: String? = null) : IllegalStateException()
