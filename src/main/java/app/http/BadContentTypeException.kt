/*
 * Exception whose message embeds the rejected Content-Type value.
 */
package app.http

class BadContentTypeException(value: String) : Exception("Bad Content-Type format: $value")
