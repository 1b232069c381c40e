/*
 * Defines a FileEvent subclass whose constructor always receives true.
 */
package flipboard.service

class DefaultEnabledSession : FileEvent(true)
