package ie

/**
 * Shortens text for log lines and labels.
 */
object TextEllipsizer {

    private const val ELLIPSIS = "…"

    /**
     * Text of at most maxLength characters is returned unchanged; longer text is cut so that,
     * with the ellipsis, it is maxLength characters long.
     */
    @JvmStatic
    fun ellipsize(text: String, maxLength: Int): String {
        if (text.length <= maxLength) {
            return text
        }
        return text.substring(0, maxOf(0, maxLength - ELLIPSIS.length)).trimEnd() + ELLIPSIS
    }
}
