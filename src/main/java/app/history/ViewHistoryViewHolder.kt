/*
 * A RecyclerView holder for one view-history row. bind stores the entity, resets the colors and
 * visibility that section rows change, and then dispatches on the item's type. Every type-specific
 * binder goes through bindCommon for the title, avatar, badges and images. bind then passes the
 * item to the playback and action-bar binders. A row click opens the item, and a publisher click
 * opens a section link when one exists. Both clicks read the entity stored by bind.
 */
package app.history

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

import app.feed.AbstractVideoItem
import app.feed.AuthorInfo
import app.feed.GalleryItem
import app.feed.SectionItem

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.history.ViewHistoryEntity
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section
import flipboard.service.FeedItemCache
import flipboard.util.ImageLoader

import app.ui.packages.FeedItemActionBar
import app.ui.packages.PackagePlaybackHolder

import app.prefs.ViewUtils.resolveColorAttr
import app.prefs.ViewUtils.setTextOrHide

import ads2.ActionHandler
import ads2.SectionLinkBuilder

open class ViewHistoryViewHolder(
        itemView: View,
        private val actionHandler: ActionHandler,
        private val section: Section
) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.generic_item_tiny_title)
    private val publisherView: View = itemView.findViewById(R.id.generic_item_tiny_publisher)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = itemView.findViewById(R.id.storyboard_item_curated_by)
    private val curatorNameView: TextView = itemView.findViewById(R.id.storyboard_item_curator_name)
    private val smallImageContainer = itemView.findViewById<View>(R.id.generic_item_tiny_small_image_container)
    private val imageGroup = itemView.findViewById<FLMediaViewGroup>(R.id.generic_item_tiny_image_group)

    /**
     * Bound in bind with the item and its view time; bindSectionLink also switches its overlay.
     */
    private var mediaBinder = FeedItemActionBar(itemView, actionHandler, true, false)

    private val storyboardBinder: PackagePlaybackHolder = PackagePlaybackHolder(itemView, actionHandler)

    private val storyboardIndicatorContainer = itemView.findViewById<View>(R.id.generic_item_tiny_storyboard_indicator_container)
    private val typeIndicatorImage: View = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeLabel = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_type)

    /**
     * Set by bind; a click before the first bind would throw UninitializedPropertyAccessException.
     */
    private lateinit var viewHistoryEntity: ViewHistoryEntity

    init {
        // The listeners are set once and read viewHistoryEntity at click time, so a recycled
        // holder acts on the row it was last bound to.
        itemView.setOnClickListener { onItemClick(this, it) }
        publisherView.setOnClickListener { onLinkClick(this, it) }
    }

    private fun onItemClick(holder: ViewHistoryViewHolder, view: View) {
        with(holder) {
            val validItem = viewHistoryEntity.validItem
            // The item is placed in the cache for this section before openItem runs.
            FeedItemCache.putItem(section, validItem.legacyItem)
            actionHandler.openItem(validItem, itemView, "layout")
        }
    }

    private fun onLinkClick(holder: ViewHistoryViewHolder, view: View) {
        with(holder) {
            val validItem = viewHistoryEntity.validItem

            // Section items build a link from the legacy item, and author items use their author
            // link. Any other type yields null, so the click does nothing. An item matching both
            // types takes the first branch.
            val link: ValidSectionLink? = when (validItem) {
                is SectionItem<*> -> {
                    SectionLinkBuilder.buildSectionLink(validItem.legacyItem)
                }
                is AuthorInfo -> {
                    validItem.authorSectionLink
                }
                else -> null
            }

            if (link != null) {
                actionHandler.openSubsection(link)
            }
        }
    }

    private fun bindItem(postItem: GalleryItem<FeedItem>) {
        // Galleries pass their whole image list; the section and video binders wrap their single
        // optional image with listOfNotNull, so a missing image gives an empty list.
        bindCommon(postItem.title, postItem.authorSectionLink, postItem.legacyItem, postItem.images)
    }

    private fun bindSectionLink(sectionLinkItem: SectionItem<FeedItem>) {
        val context = itemView.context
        bindCommon(sectionLinkItem.title, sectionLinkItem.authorSectionLink, sectionLinkItem.legacyItem, listOfNotNull(sectionLinkItem.image))

        // The indicator image starts hidden and is shown again only for the magazine and bundle
        // types.
        storyboardIndicatorContainer.visibility = View.VISIBLE
        typeIndicatorImage.visibility = View.GONE
        // For example, "topic" gives the topic label with no indicator image, and an unrecognized
        // type gives null.
        val typeLabelText = when (sectionLinkItem.feedType) {
            "magazine" -> {
                typeIndicatorImage.visibility = View.VISIBLE
                context.getText(R.string.section_gateway_type_magazine)
            }
            "bundle" -> {
                typeIndicatorImage.visibility = View.VISIBLE
                context.getText(R.string.profile_metric_packages_singular)
            }
            "profile" -> {
                context.getText(R.string.section_gateway_type_profile)
            }
            "topic" -> {
                context.getText(R.string.section_gateway_type_topic)
            }
            else -> null
        }
        typeLabel.setTextOrHide(typeLabelText)

        // Don't display the background color if the item prefers a neutral background.
        val backgroundColor = sectionLinkItem.legacyItem.section?.tileImage?.backgroundColorHint
                ?.takeUnless { sectionLinkItem.legacyItem.itemRenderHints?.prefersNeutralBackgroundColor == true }

        // A null color means no tint: either no hint exists or the item prefers a neutral
        // background, and the theme default is used instead.
        itemView.setBackgroundColor(backgroundColor ?: context.resolveColorAttr(R.attr.backgroundDefault))

        // Text is white on a tinted background and the theme's primary color otherwise.
        val textColor: Int = if (backgroundColor != null) Color.WHITE else context.resolveColorAttr(R.attr.textPrimary)
        typeLabel.setTextColor(textColor)
        titleView.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        curatedByView.setTextColor(textColor)
        curatedByView.visibility = View.VISIBLE

        // The overlay is on only when the row is tinted.
        mediaBinder.setOverlay(backgroundColor != null)
    }

    private fun bindVideo(videoItem: AbstractVideoItem<FeedItem>) {
        bindCommon(videoItem.title, videoItem.authorSectionLink, videoItem.legacyItem, listOfNotNull(videoItem.image))
    }

    private fun bindCommon(title: CharSequence?, authorSectionLink: ValidSectionLink?, legacyItem: FeedItem, images: List<ValidImage>?) {
        val context = itemView.context

        titleView.text = title

        // The section link's image takes priority over the legacy author image; with neither, the
        // avatar is hidden.
        val authorImage: ValidImage? = authorSectionLink?.image
                ?: legacyItem.authorImage?.toValidImage()

        if (authorImage != null) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.create(context)
                    .load(authorImage)
                    .placeholder(R.drawable.avatar_default)
                    .circleCrop()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        // Resource id 0 leaves a slot empty; the bolt goes at the start for "high" quality, and
        // the checkmark goes at the end when verifiedType is non-null.
        val contentQualityIcon = if (legacyItem.contentQuality == "high") R.drawable.ic_redbolt else 0
        val verifiedIcon = if (legacyItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(contentQualityIcon, 0, verifiedIcon, 0)

        val imgs = images?.map { FLMediaViewGroup.Item.ImageItem(it) }
        // A null or empty image list hides the image container.
        if (imgs.isNullOrEmpty()) {
            smallImageContainer.visibility = View.GONE
        } else {
            smallImageContainer.visibility = View.VISIBLE
            imageGroup.setImages(imgs, null, null)
        }
    }

    fun bind(viewHistoryEntity: ViewHistoryEntity) {
        this.viewHistoryEntity = viewHistoryEntity
        val context = itemView.context

        // Holders are reused, and bindSectionLink changes the background, text colors and
        // indicator visibility. Resetting them here stops a tinted section row's look from
        // carrying over to another row type.
        val textColor = context.resolveColorAttr(R.attr.textPrimary)
        itemView.setBackgroundColor(context.resolveColorAttr(R.attr.backgroundDefault))
        titleView.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)

        storyboardIndicatorContainer.visibility = View.GONE
        curatedByView.visibility = View.GONE

        // Items of any other type skip type-specific binding.
        when (val validItem = viewHistoryEntity.validItem) {
            is GalleryItem<FeedItem> -> bindItem(validItem)
            is SectionItem<FeedItem> -> bindSectionLink(validItem)
            is AbstractVideoItem<FeedItem> -> bindVideo(validItem)
        }

        // Every item reaches the playback and action-bar binders whatever its type, and the action
        // bar also gets the time viewed.
        storyboardBinder.setItem(viewHistoryEntity.validItem)
        mediaBinder.bind(viewHistoryEntity.validItem, viewHistoryEntity.timeViewedSeconds)

        // The publisher name is set after bindCommon has set this view's badges.
        curatorNameView.text = viewHistoryEntity.publisherName
    }
}
