package ads2

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.flipboard.data.models.ValidSectionLink
import cover.ContributorInfo
import flipboard.core.R
import flipboard.service.FlapBaseUrlSettings
import java.net.URI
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

    /** The display name of the service [serviceId] from its config service, else the id itself. */
    fun formatServiceName(serviceId: String): String = flipboard.service.FlipboardManager.instance.getConfigService(serviceId)?.displayName() ?: serviceId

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

    /** A label that leads on to more, with a trailing chevron: "See more" becomes "See more ›". */
    @JvmStatic
    fun formatText(text: CharSequence): CharSequence = if (text.isEmpty()) text else "$text \u203A"

    /** An image given by its path on the content server as a full URL; full URLs are kept. */
    @JvmStatic
    fun buildImageUrl(path: String): String = URI(FlapBaseUrlSettings.getBaseUrl()).resolve(path).toString()

    /** A magazine's people as one line, e.g. "By Ann, Bob"; null when there are none. */
    @JvmStatic
    fun buildContributorsText(contributors: List<ContributorInfo>, context: Context): String? {
        val names = contributors.mapNotNull { it.name?.takeIf(String::isNotBlank) }
        return if (names.isEmpty()) null else context.getString(R.string.contributors_by_format, names.joinToString(", "))
    }

    /** Told which section link in a linkified text was tapped. */
    fun interface OnLinkClickListener {
        fun onLinkClick(link: ValidSectionLink)
    }

    /**
     * [text] with each of [sectionLinks] found in it made a link in [color]: a link's title, its
     * "@" user name, or its author's name, whichever appears first. Links are drawn in
     * [linkStyle] (and underlined when [underline]); [typeface] applies to the whole text. A tap
     * hands the link to [onLinkClick]; [linkSource] names where the links are opened from.
     */
    @JvmStatic
    @JvmOverloads
    fun linkify(
        text: String,
        sectionLinks: List<ValidSectionLink>?,
        color: Int,
        linkStyle: Typeface?,
        underline: Boolean = false,
        linkSource: String? = null,
        typeface: Typeface? = null,
        onLinkClick: OnLinkClickListener,
    ): CharSequence {
        val spannable = SpannableString(text)
        typeface?.let { spannable.setSpan(TypefaceStyleSpan(it), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        sectionLinks.orEmpty().forEach { link ->
            val linkText = listOfNotNull(link.title, link.userName?.let { "@$it" }, link.authorDisplayName)
                .filter { it.isNotEmpty() }
                .firstOrNull { text.contains(it, ignoreCase = true) } ?: return@forEach
            val start = text.indexOf(linkText, ignoreCase = true)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onLinkClick.onLinkClick(link)

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                    ds.isUnderlineText = underline
                    linkStyle?.let { ds.typeface = it }
                }
            }, start, start + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * [linkify] for a caption; in a magazine ([isMagazineSection]) the links are underlined.
     */
    @JvmStatic
    fun linkifyText(
        text: String,
        sectionLinks: List<ValidSectionLink>?,
        color: Int,
        linkStyle: Typeface?,
        underline: Boolean,
        isMagazineSection: Boolean,
        onLinkClick: OnLinkClickListener,
    ): CharSequence = linkify(text, sectionLinks, color, linkStyle, underline || isMagazineSection, onLinkClick = onLinkClick)

    /** Draws its text in a typeface. */
    private class TypefaceStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }
}

/** The text with its section links made links in [color]; see [TextLinkifier.linkify]. */
fun String.linkifySections(sectionLinks: List<ValidSectionLink>?, color: Int, onLinkClick: TextLinkifier.OnLinkClickListener): CharSequence =
    TextLinkifier.linkify(this, sectionLinks, color, null, onLinkClick = onLinkClick)

fun String.linkifySectionLinks(sectionLinks: List<ValidSectionLink>?, color: Int, onLinkClick: TextLinkifier.OnLinkClickListener): CharSequence = linkifySections(sectionLinks, color, onLinkClick)

/** The text with its section links drawn in [color] and [linkStyle]; a tap on a link goes to [onLinkClick]. */
fun String.linkify(sectionLinks: List<ValidSectionLink>?, color: Int, linkStyle: Typeface?, onLinkClick: TextLinkifier.OnLinkClickListener = TextLinkifier.OnLinkClickListener { }): CharSequence =
    TextLinkifier.linkify(this, sectionLinks, color, linkStyle, onLinkClick = onLinkClick)
