/*
 * Shows a storyboard package as a card, for both the regular and the native-ad kind. bind takes
 * the feed item, sponsorship flag and tile image from the package. It then colours the card from
 * the section tile image, fills text, author, action bar and type label, and shows either a
 * sponsor header or a plain footer. Clicks go through ActionHandler: the card opens the item, the
 * publisher area opens the section link, and the sponsor header opens the sponsor URL. bind must
 * run before any click, because the card listener reads contentItem.
 */
package app.ui.packages

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.prefs.ViewUtils
import ads2.ActionHandler
import ads2.SectionLinkBuilder
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class StoryboardSectionItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: ActionHandler,
) : PackageViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.package_storyboard_item, parent, false)
) {

    /**
     * Set on each bind and read later by the card click listener; a click before the first bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Passed to toValidItem on click; native ads always reset it to false so a recycled holder
     * does not keep an earlier value.
     */
    private var isSponsored = false

    private val attributionContainer = itemView.findViewById<View>(R.id.package_storyboard_item_attribution_container)
    private val image = itemView.findViewById<FLMediaView>(R.id.package_storyboard_item_image)
    private val title = itemView.findViewById<TextView>(R.id.package_storyboard_item_title)
    private val description = itemView.findViewById<TextView>(R.id.package_storyboard_item_description)
    private val sponsorHeader = itemView.findViewById<View>(R.id.package_storyboard_item_sponsor_header)
    /**
     * The sponsor, type-label and publisher views are found inside their containers, once per
     * holder, not on every bind.
     */
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImage = sponsorHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val sponsorPresentedBy = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenButton = sponsorHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)
    private val typeIndicatorContainer = itemView.findViewById<View>(R.id.package_storyboard_item_type_indicator_container)
    private val typeLabel = typeIndicatorContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
    private val publisherDetailContainer = itemView.findViewById<View>(R.id.package_storyboard_item_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedByLabel = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorName = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val contentBackground = itemView.findViewById<View>(R.id.package_storyboard_item_content_background)

    private val actionBar = FeedItemActionBar(itemView, actionHandler, true, true)
    /**
     * Bound again on every bind with the current item and whether it is brand-sponsored.
     */
    private val footerBinder = LinkBinder(section, attributionContainer, actionHandler, showDots = true, showShare = true)

    init {
        // Registered once; the listener reads whichever item was bound most recently.
        itemView.setOnClickListener { onItemClick(it) }
    }

    private fun onItemClick(view: View) {
        // When the item cannot be turned into a ValidItem, the click does nothing.
        contentItem.toValidItem(isSponsored)?.run {
            actionHandler.openItem(this, itemView, "layout")
        }
    }

    private fun onSectionLinkClick(link: ValidSectionLink?, view: View) {
        if (link != null) {
            actionHandler.openSubsection(link, "sectionLink")
        }
    }

    private fun onSponsorClick(url: String, view: View) {
        actionHandler.openUrl(url)
    }

    private fun bindSponsorLogo(tileImage: Image?, contentItem: FeedItem) {
        val context = itemView.context
        // The dark-mode logo is used whenever the section has a tile image or the app is in dark
        // mode. Example: no tile image in light mode picks the light-mode URL.
        val imageUrl = if (tileImage != null || ViewUtils.isDarkMode(context)) {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        }

        // With no URL the logo view is hidden, so a recycled holder does not show an earlier logo.
        if (imageUrl != null) {
            sponsorImage.isVisible = true
            ImageLoader.create(context)
                .load(imageUrl)
                .centerCrop()
                .into(sponsorImage)
        } else {
            sponsorImage.isVisible = false
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        // Hides only the avatar; the name row is handled separately by bindAuthorName.
        if (authorImage == null) {
            publisherAvatar.isVisible = false
            return
        }

        publisherAvatar.isVisible = true
        ImageLoader.create(context)
            .circleCrop()
            .placeholder(R.drawable.avatar_default)
            .load(authorImage)
            .into(publisherAvatar)
    }

    private fun bindAuthorName(item: FeedItem) {
        // A null or blank name hides the whole publisher container, avatar included.
        if (!item.authorDisplayName.isNullOrBlank()) {
            publisherDetailContainer.isVisible = true
            // Passing 0 clears any checkmark a recycled view still shows from an earlier verified
            // author.
            val rightDrawable = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
            curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rightDrawable, 0)
            curatorName.setTextOrGone(item.authorDisplayName)
        } else {
            publisherDetailContainer.isVisible = false
        }
    }

    private fun bindColors(item: FeedItem, context: Context) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            ImageLoader.create(context).load(tileImage).into(image)
        } else {
            // Clearing stops a recycled holder from showing the previous item's tile.
            image.clear()
        }

        // The card gets a colour only from a tile image when the item does not prefer a neutral
        // background. Otherwise the value is null and theme colours apply below.
        val backgroundColor = if (tileImage == null || item.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            null
        } else {
            tileImage.backgroundColorHint
        }

        // Example: a tile whose colour hint applies gives white text, a white sponsor button and
        // the hint as background. Without one, the text, button and background use theme colours.
        // The title colour is never changed here.
        val textColor =
            if (backgroundColor == null) ViewUtils.getThemeColor(context, R.attr.textPrimary) else Color.WHITE

        curatedByLabel.setTextColor(textColor)
        sponsorPresentedBy.setTextColor(textColor)
        curatorName.setTextColor(textColor)
        description.setTextColor(textColor)
        sponsorBrandName.setTextColor(textColor)

        val sponsorButtonFill =
            if (backgroundColor == null) ViewUtils.getThemeColor(context, R.attr.buttonDefault) else Color.WHITE

        sponsorOpenButton.backgroundTintList = ColorStateList.valueOf(sponsorButtonFill)

        val backgroundColorFallback = backgroundColor ?: ViewUtils.getThemeColor(context, R.attr.backgroundDefault)
        contentBackground.setBackgroundColor(backgroundColorFallback)
        sponsorHeader.setBackgroundColor(backgroundColorFallback)
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val context = itemView.context
        val contentTileImage: Image?
        when (packageItem) {
            is StoryboardItemViewModel -> {
                contentItem = packageItem.feedItem
                isSponsored = packageItem.isSponsored
                contentTileImage = packageItem.sectionTileImage
            }
            is NativeAdStoryboardItem -> {
                contentItem = packageItem.item
                isSponsored = false
                contentTileImage = packageItem.image
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        bindColors(contentItem, context)

        title.text = contentItem.getTitle()

        // An item with a caption shows no description.
        if (contentItem.captionText.isNullOrBlank()) {
            description.setTextOrGone(contentItem.getDescription())
        } else {
            description.isGone = true
        }

        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)
        actionBar.bindFeedItem(contentItem)

        typeLabel.setTextOrGone(context.getText(R.string.profile_metric_packages_singular))

        val sectionLink = SectionLinkBuilder.buildSectionLink(contentItem)
        // The link is built on every bind and captured by the listener; a null link makes the
        // click do nothing.
        publisherDetailContainer.setOnClickListener { onSectionLinkClick(sectionLink, it) }

        if (contentItem.isSponsoredByBrand) {
            sponsorBrandName.setTextOrGone(contentItem.sponsoredBy)
            sponsorPresentedBy.setTextOrGone(context.getText(R.string.presented_by))

            bindSponsorLogo(contentTileImage, contentItem)

            val url = contentItem.sponsorUrl
            // A null or blank sponsor URL gets no open button and no header click.
            if (url != null && !url.isBlank()) {
                sponsorOpenButton.isVisible = true
                sponsorHeader.setOnClickListener { onSponsorClick(url, it) }
            } else {
                sponsorOpenButton.isGone = true
                sponsorHeader.setOnClickListener(null)
                // setOnClickListener makes a view clickable even when given null, so clickability
                // must be cleared afterwards.
                sponsorHeader.isClickable = false
            }
            sponsorHeader.isVisible = true

            // The footer is told whether the item is brand-sponsored, in both branches.
            footerBinder.bind(contentItem, true)
        } else {
            sponsorHeader.isGone = true
            footerBinder.bind(contentItem, false)
        }
    }
}
