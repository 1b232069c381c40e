/*
 * Renders a feed item's publisher attribution as styled text, with a red bolt icon at the start
 * when the item's content quality is "high". bind stores the section and item and rebuilds the
 * text. setInverted rebuilds it only when the flag actually changes, switching between white and
 * the theme's tertiary text color, which is also passed to the formatter.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), Attributable {
    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted: Boolean = false

    init {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    /**
     * Loaded on first use by a high-quality item and then reused for every later bind.
     */
    private val highContentQualityIcon: Drawable by lazy { ViewUtils.getDrawable(context, R.drawable.ic_redbolt) }

    override fun bind(section: Section?, item: FeedItem) {
        feedItem = item
        this.section = section

        setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (item.contentQuality == "high") highContentQualityIcon else null, null, null ,null)

        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }

    private fun updateText() {
        val colorId = if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textTertiary)
        setTextColor(colorId)

        val text = AttributionTextFormatter.formatAttribution(context, section, feedItem, colorId, true, true, true)
        setText(text)
    }
}
