package ads2

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import java.text.NumberFormat

/**
 * Text forms shared by the feed, headers and lists: topics are written as hashtags.
 */
object TextLinkifier {

    private const val HASHTAG = "#"

    /**
     * A topic title as a hashtag: "Technology" becomes "#Technology"; a title that already starts
     * with "#" is kept.
     */
    @JvmStatic
    fun formatTopicTitle(title: String): String = if (title.startsWith(HASHTAG)) title else HASHTAG + title

    /**
     * A topic title as shown in the feed, as a hashtag.
     */
    @JvmStatic
    fun linkify(title: String): CharSequence = formatTopicTitle(title)

    /**
     * The hashtag form of [title] for Compose text, in [color].
     */
    fun linkify(title: String, color: Color): AnnotatedString = buildAnnotatedString {
        withStyle(SpanStyle(color = color)) {
            append(formatTopicTitle(title))
        }
    }

    /**
     * A count in the user's locale, with grouping: 12345 becomes "12,345" in English.
     */
    @JvmStatic
    fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    /**
     * Shows [text] in [textView] with [icon] drawn in place of each [placeholder] character, at the
     * text's line height.
     */
    @JvmStatic
    fun setTextWithIcon(textView: TextView, text: String, icon: Drawable, placeholder: Char) {
        val spannable = SpannableString(text)
        val size = textView.lineHeight
        icon.setBounds(0, 0, size * icon.intrinsicWidth.coerceAtLeast(1) / icon.intrinsicHeight.coerceAtLeast(1), size)
        text.forEachIndexed { index, c ->
            if (c == placeholder) {
                spannable.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        textView.text = spannable
    }
}
