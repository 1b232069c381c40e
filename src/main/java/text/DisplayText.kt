package text

import androidx.core.text.HtmlCompat

/**
 * The text as it is shown to a reader: HTML markup and entities of the server's text are resolved
 * ("Tom &amp; Jerry" gives "Tom & Jerry"). Text with nothing to show gives null.
 */
fun String.toDisplayText(): String? =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim().ifEmpty { null }
