package ads2

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.math.ceil

/**
 * Text measuring and linking for the section pages.
 */
object TextUtils2 {
    /**
     * Whether [textLength] characters at [textSize] px fit a box of [width] by [height] px in at
     * most [maxLines] lines that are [lineSpacing] times the text size apart.
     */
    @JvmStatic
    fun fitsInBounds(lineSpacing: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, paint: TextPaint): Boolean {
        if (width <= 0) {
            return false
        }
        val measuring = TextPaint(paint)
        measuring.textSize = textSize.toFloat()
        val charWidth = measuring.measureText("a")
        val lines = ceil(textLength * charWidth / width).toInt().coerceAtLeast(1)
        return lines <= maxLines && lines * textSize * lineSpacing <= height
    }

    /** The width in px the text view's paint gives [text]. */
    @JvmStatic
    fun measureTextWidth(textView: TextView, text: CharSequence?): Float {
        return if (text == null) 0f else textView.paint.measureText(text, 0, text.length)
    }

    /**
     * [text] with the title of each of [links] made a link, in [color], that opens the linked
     * section. Links to [section] itself stay plain; [onClick] runs after a link opens.
     */
    @JvmStatic
    fun linkifySectionLinks(
        text: String?,
        links: List<FeedSectionLink>?,
        section: Section?,
        referringAd: Ad?,
        navFrom: String,
        color: Int,
        underline: Boolean,
        onClick: (() -> Unit)?,
    ): CharSequence? {
        if (text == null || links.isNullOrEmpty()) {
            return text
        }
        val spannable = SpannableString(text)
        for (link in links) {
            val title = link.title ?: continue
            if (section != null && section.isSameSection(link)) {
                continue
            }
            val start = text.indexOf(title)
            if (start < 0) {
                continue
            }
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    SectionLauncher.fromFeedLinkWithReferral(link, referringAd, section).startActivity(widget.context, navFrom)
                    onClick?.invoke()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                    ds.isUnderlineText = underline
                }
            }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
