package app.flap

/**
 * Generates job ids for Flap requests: "a-" followed by eight random lowercase letters or digits.
 */
object JobIdGenerator {
    private val ALPHABET = ('a'..'z') + ('0'..'9')

    @Synchronized
    fun generateId(): String {
        return buildString {
            append("a-")

            // 36 symbols over 8 places gives 36^8, about 2.8 trillion, possible ids.
            repeat(8) {
                append(ALPHABET.random())
            }
        }
    }
}
