/*
 * Illegal-state exception subtype that carries only a message.
 */
package flipboard.service

class ConfigStateException(message: String) : IllegalStateException(message)
