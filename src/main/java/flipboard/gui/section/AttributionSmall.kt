package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The one-line attribution under an item on a phone page: who posted it and where it comes
 * from, in white over a full-bleed picture.
 */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var attribution: CharSequence? = null

    fun bind(section: Section?, item: FeedItem) {
        val author = item.authorDisplayName
        val source = item.sourceDomain
        attribution = when {
            !author.isNullOrEmpty() && !source.isNullOrEmpty() && author != source ->
                author + context.getString(R.string.attribution_inline_activity_separator) + source
            !author.isNullOrEmpty() -> author
            else -> source
        }
        text = attribution
    }

    fun setItem(section: Section?, item: FeedItem) = bind(section, item)

    fun hasAttribution(): Boolean = !attribution.isNullOrEmpty()

    fun shouldShow(): Boolean = hasAttribution()

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }
}
