package text

import java.util.Locale

/** String.format with a fixed locale, so that numbers in URLs and keys read the same everywhere. */
object StringFormatter {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)

    /** Fills the count into a plural format string. */
    @JvmStatic
    fun formatPlural(format: String, count: Int): String = String.format(Locale.US, format, count)
}
