package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The attribution at the start of an item's action bar: who posted or flipped the item. Binding
 * returns the item whose text is the caption shown under it.
 */
class ItemActionBarAttribution @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** Names who posted the item; its caption comes from the item's caption item, or the item. */
    fun bindAttribution(section: Section?, item: FeedItem): FeedItem? {
        val captionItem = item.captionItem ?: item
        text = captionItem.authorDisplayName ?: item.authorDisplayName ?: item.sourceDomain
        return captionItem
    }

    /** Names the author of a status; the status's own text is its caption. */
    fun bindStatusAttribution(section: Section?, item: FeedItem): FeedItem? {
        text = item.authorDisplayName
        return item.captionItem ?: item
    }

    /** White over dark pages, the theme's secondary text colour elsewhere. */
    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }
}
