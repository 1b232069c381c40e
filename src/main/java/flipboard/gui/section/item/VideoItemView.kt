/*
 * Renders a FeedItem as a single video card with its image, title, attribution and play duration.
 * The layout is inflated directly into this ConstraintLayout, and bind fills the children found in
 * it. The overflow button opens the item's action bar. setTopOffset moves the whole card down by
 * setting its own top margin.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.prefs.ViewUtils.applyText
import app.prefs.ViewUtils.getThemeColor
import ads2.getFlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.ActionBarAnchor
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Renders FeedItems in the "video" layout.
 */
class VideoItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    /**
     * inflate with a non-null root attaches the layout and returns that root, so inflatedView is
     * this view itself.
     */
    private val inflatedView = LayoutInflater.from(context)
            .inflate(R.layout.layout_video_item_single, this)

    private val mediaView = findViewById<FLMediaViewGroup>(R.id.item_video_media)
    private val titleView = findViewById<TextView>(R.id.item_video_title)
    private val publisherView = findViewById<TextView>(R.id.item_video_publisher_attribution)
    private val durationView = findViewById<TextView>(R.id.item_video_playback_duration)
    private val overflowButton = findViewById<ImageView>(R.id.item_video_overflow_menu)

    private lateinit var videoItem: FeedItem

    override fun getItem(): FeedItem = videoItem

    override fun getView(): VideoItemView = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }

        videoItem = item
        // Only the first available image is shown; with none, the media view is left untouched.
        item.getAvailableImage()?.let {
            mediaView.setImages(listOf(it), null, null)
        }

        titleView.applyText(videoItem.strippedTitle)

        val attribution = AttributionTextFormatter.format(
                context, section, item, getThemeColor(context, R.attr.textTertiary), true, true, true)
        publisherView.applyText(attribution)

        // Durations of zero or less become null. For example, 125 seconds is formatted as "02:05".
        val duration = videoItem.duration.takeIf { it.toLong() > 0 }
        durationView.applyText(duration?.let {
            DateUtils.formatElapsedTime(it.toLong())
        })

        // The action bar is anchored at this view through its view property.
        overflowButton.setOnClickListener {
            FeedActionsHandler.openFeedSection(
                    SectionNavParams(getFlipboardActivity(), section, "layout"),
                    ActionBarAnchor.ItemActionBarAnchor(item, view, true, true, true))
        }
    }

    override fun isCollapsible(): Boolean = false

    /**
     * This view must already be attached with MarginLayoutParams; otherwise the cast throws.
     * Returning true tells the caller the offset was applied.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        (inflatedView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topOffset
        return true
    }
}
