package app.ui.packages

import ads2.ActivityNavigator
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.item.BaseTileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Fills a suggestion tile with a suggested section: its image, title, description and follower
 * count. A tap opens the section, logged as coming from [navFrom]. [parentSection] is the
 * section the tile is shown in.
 */
class SuggestedTileBinder(private val tile: BaseTileView, private val parentSection: Section?, private val navFrom: String) {

    fun bind(item: FeedItem) {
        val feedSection = item.section
        tile.tileItem = item
        tile.suggestedSection = feedSection?.let {
            Section(it.remoteid, it.feedType, it.title, it.service, it.image?.largestAvailableUrl, it._private)
        }
        setTextOrGone(tile.titleView, item.title ?: feedSection?.title)
        setTextOrGone(tile.primarySubTitleView, feedSection?.description)
        val followers = feedSection?.followers ?: 0
        setTextOrGone(
            tile.secondarySubTitleView,
            if (followers > 0) tile.context.getString(R.string.follower_header_view_placeholder_format, AttributionTextFormatter.formatCount(followers)) else null
        )
        ImageLoader.create(tile.context).load(item.availableImage ?: feedSection?.tileImage ?: feedSection?.image).into(tile.imageView)
        val sectionId = feedSection?.remoteid
        tile.setOnClickListener(if (sectionId == null) null else View.OnClickListener { view ->
            ActivityNavigator.openSection(view.context, sectionId, navFrom)
        })
    }

    private fun setTextOrGone(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
