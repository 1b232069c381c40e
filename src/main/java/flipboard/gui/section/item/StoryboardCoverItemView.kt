/*
 * Inflates a storyboard cover layout into this view and fills it from a FeedItem on each bind. The
 * cover image, title, publisher name with an optional verified mark, and a fixed type label come
 * from the item. Taps on the publisher or curated-by text open the section link built from the
 * item, and the overflow button opens the item's action bar through FeedActionsHandler.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.flipboard.data.models.ValidSectionLink

import ads2.SectionLinkBuilder
import ads2.getFlipboardActivity
import app.prefs.ViewUtils.applyText
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ActionBarAnchor
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflate must
     * stay above the findViewById fields below, or they would all find nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_gateway_home_carousel_cover_item_view, this)
    }

    private val coverImage = findViewById<FLMediaView>(R.id.storyboard_gateway_home_cover_item_image)
    private val titleView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_item_title)
    private val curatedByView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_curated_by_text)
    private val publisherView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_publisher_name)
    private val overflowButton = findViewById<View>(R.id.storyboard_gateway_home_carousel_cover_item_action_bar_overflow)
    private val headerDetailContainer = findViewById<View>(R.id.storyboard_gateway_home_carousel_cover_item_header_detail_container)
    private val typeView = headerDetailContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)

    /**
     * Set only by a bind that gets a non-null section and item; calling getItem before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardCoverItemView = this

    override fun setTopOffset(topOffset: Int) = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // Both section and item are required, so a call with either one null leaves every view and
        // listener as a previous bind set it.
        if (section == null || item == null) {
            return
        }
        feedItem = item
        // The image comes from the item's section tile; with no tile the image view is set to
        // GONE, so a reused view does not keep an earlier cover.
        val image = item.section?.tileImage
        if (image != null) {
            coverImage.visibility = View.VISIBLE
            ImageLoader.create(context).load(image)
                .into(coverImage)
        } else coverImage.visibility = View.GONE
        titleView.text = item.title
        // The link may be null, in which case the publisher and curated-by taps do nothing.
        val link = SectionLinkBuilder.buildSectionLink(item)
        // A resource id of 0 leaves the end drawable slot empty, so unverified items show no
        // checkmark.
        val verifiedIcon = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        publisherView.applyText(item.authorDisplayName)
        typeView.applyText(context.getText(R.string.profile_metric_packages_singular))
        publisherView.setOnClickListener {
            onPublisherClicked(link, this, it)
        }

        curatedByView.setOnClickListener {
            onCuratedByClicked(link, this, it)
        }

        overflowButton.setOnClickListener {
            onOverflowClicked(this, section, item, it)
        }

    }

    /**
     * Takes this view as the activity argument and uses only its context to start the section
     * activity.
     */
    private fun onPublisherClicked(link: ValidSectionLink?, activity: StoryboardCoverItemView, view: View) {
        link?.let {
            SectionLauncher.factory.fromLink(it).startActivity(activity.context, "sectionLink")
        }
    }

    private fun onCuratedByClicked(link: ValidSectionLink?, activity: StoryboardCoverItemView, view: View) {
        link?.let {
            SectionLauncher.factory.fromLink(it).startActivity(activity.context, "sectionLink")
        }
    }

    /**
     * The action bar is anchored at this view's root, as returned by its view property.
     */
    private fun onOverflowClicked(home: StoryboardCoverItemView, section: Section?, item: FeedItem, view: View) {
        FeedActionsHandler.openFeedSection(SectionNavParams(home.getFlipboardActivity(), section, "layout"),
                ActionBarAnchor.ItemActionBarAnchor(item, home.view, true, true, true))
    }

    override fun isCollapsible(): Boolean = false

}
