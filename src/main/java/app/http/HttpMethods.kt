/*
 * Reports every method except GET, HEAD, OPTIONS and TRACE as allowing a request body.
 */
package app.http

private val methodsWithoutRequestBody = setOf(HttpMethod.GET, HttpMethod.HEAD, HttpMethod.OPTIONS, HttpMethod("TRACE"))

fun HttpMethod.supportsRequestBody(): Boolean {
    return this !in methodsWithoutRequestBody
}
