/*
 * Sealed base for topics, each with a numeric type and an optional name.
 */
package flipboard.activities

sealed class Topic(val type: Int, val topicName: String?)
