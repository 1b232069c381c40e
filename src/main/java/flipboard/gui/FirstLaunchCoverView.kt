package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.text.HtmlCompat
import flipboard.core.R

class FirstLaunchCoverView(
        context: Context,
        attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val continueButton: IconButton by bindView(R.id.first_launch_get_started_button)

    init {
        inflate(context, R.layout.first_launch_cover_brand, this)
        val titleView = findViewById<FLPartialUnderlineTextView>(R.id.first_launch_cover_title)

        // parse the html string resource and show it as plain text
        val titleResource = context.getString(R.string.first_launch_cover_title_discover_and_share)
        // The spans only locate the underline; the view gets plain text and draws the underline
        // itself.
        val htmlSpannedTitle = HtmlCompat.fromHtml(titleResource, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
        titleView.text = htmlSpannedTitle.toString()

        // now pull out the first span in the title
        val spans = htmlSpannedTitle.getSpans(0, titleResource.length, Any::class.java)
        // Only the first span of any type sets the underline range.
        if (spans.isNotEmpty()) {
            // get the underline bounds
            val start = htmlSpannedTitle.getSpanStart(spans[0])
            val end = htmlSpannedTitle.getSpanEnd(spans[0])
            // -1 means the span is not attached to this text, so the underline bounds stay unset.
            if (start != -1 && end != -1) {
                // set the text bounds to underline
                titleView.setUnderlineLowerBound(start)
                titleView.setUnderlineUpperBound(end)
            }
        }
    }
}
