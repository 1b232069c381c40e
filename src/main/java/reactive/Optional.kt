package reactive

/**
 * Carries a value that may be null through a stream, which cannot emit null itself.
 */
class Optional<T>(val value: T?) {
    fun orNull(): T? = value
}
