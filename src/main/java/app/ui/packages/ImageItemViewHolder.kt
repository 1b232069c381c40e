/*
 * Shows one image package item as an action bar header, a linkified caption, the image, a title, a
 * subtitle and an attribution footer. create picks the regular or full-page layout from the view
 * type and passes the full-page flag on to the header and footer. bind stores the item in a
 * lateinit field that the click handlers read, so a click before the first bind would throw. Item
 * clicks open the item through the ActionHandler, and subtitle and caption link clicks open
 * subsections.
 */
package app.ui.packages

import android.content.Context
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import ads2.ActionHandler
import ads2.FediverseServices
import common.linkify
import ui.bindText
import ui.getColorCompat
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import textutil.formatAuthor

/**
 * A [RecyclerView.ViewHolder] for [SectionFeedAdapter.Item.ViewType.ITEM_IMAGE] and
 * [SectionFeedAdapter.Item.ViewType.ITEM_IMAGE_FULL_PAGE].
 */
class ImageItemViewHolder private constructor(section: Section, itemView: View, isFullPage: Boolean, private val actionHandler: ActionHandler) : PackageViewHolder(itemView) {
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_image_attribution_container)
    private val captionView: TextView = itemView.findViewById(R.id.package_item_image_caption)
    private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_image_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_image_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_item_image_subtitle)

    /**
     * The header and footer binders live as long as the holder and are rebound on each bind.
     */
    private val headerView: FeedItemActionBar = FeedItemActionBar(itemView, actionHandler, true, isFullPage)
    private val footerView: LinkBinder

    init {
        // The whole item view opens the item, while the subtitle has its own listener for its
        // section link.
        itemView.setOnClickListener { view -> this.onImageClick(itemView, view) }
        subtitleView.setOnClickListener { onSubtitleClick(it) }
        footerView = LinkBinder(section, attributionContainer, actionHandler, isFullPage)
    }

    private lateinit var imageItem: PackageImageItem

    override fun bind(packageItem: PackageItem, section: Section) {
        imageItem = packageItem as PackageImageItem
        headerView.bindPackageItem(imageItem)

        // This cast throws if the wrapped feed item is not a FeedItem.
        val item = imageItem.item.feedItem as FeedItem

        // Pinned state is ignored for items from the activity service.
        val isPinned = imageItem.isPinned && imageItem.item.service != "activity"

        footerView.bind(item, pinned = isPinned)

        // The text is only shown as a caption when it is not a web URL.
        var caption: CharSequence? = imageItem.itemData?.text.let {
            if (it != null && !Patterns.WEB_URL.matcher(it).matches()) it else null
        }?.let {
            // Section link spans are colored brand_red and follow the section's linkify mode, and
            // a tap opens that subsection.
            caption ->
            caption.linkify(
                (imageItem.itemData?.sectionLinks),
                itemView.context.getColorCompat(R.color.brand_red),
                mode = section.linkifyMode
            ) {
                onSectionLinkClick(it)
            }
        }?.trim()
        // For example, text that consists only of a web URL leaves the caption null.
        captionView.bindText(caption)

        // The previous image is cleared first, since RecyclerView reuses holders across items.
        imageView.clear()
        // Fediverse items are fitted centered in the view, and other items use CENTER_INSIDE,
        // which never scales an image up.
        if (imageItem.item.service in FediverseServices.serviceNames) {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            itemView.context.let { context: Context ->
                ImageLoader.with(context)
                    .validImage(imageItem.image)
                    .fitCenter()
                    .into(imageView)
            }
        } else {
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            itemView.context.let { context: Context ->
                ImageLoader.with(context)
                    .validImage(imageItem.image)
                    .into(imageView)
            }
        }

        titleView.bindText(imageItem.headline)

        // A non-null author name is formatted by formatAuthor, and otherwise the item's subtitle
        // is shown.
        subtitleView.bindText(imageItem.authorName?.run { formatAuthor(this) } ?: imageItem.subtitle)
    }

    private fun onImageClick(view: View, anchorView: View) {
        actionHandler.openItem(this.imageItem.item, view, "layout")
    }

    private fun onSubtitleClick(view: View) {
        // Nothing happens when the item has no section link.
        val imageSectionLink = this.imageItem.sectionLink
        if (imageSectionLink != null) {
            actionHandler.openSubsection(imageSectionLink)
        }
    }

    private fun onSectionLinkClick(sectionLink: ValidSectionLink) {
        actionHandler.openSubsection(sectionLink)
    }

    companion object {
        /**
         * Only ITEM_IMAGE and ITEM_IMAGE_FULL_PAGE are accepted, and any other view type throws
         * IllegalArgumentException.
         */
        fun create(
            section: Section,
            viewType: SectionFeedAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): ImageItemViewHolder {
            val layoutId = when (viewType) {
                SectionFeedAdapter.Companion.ViewType.ITEM_IMAGE -> R.layout.package_item_image
                SectionFeedAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by " + ImageItemViewHolder::class.java.simpleName + "!")
            }

            val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return ImageItemViewHolder(section, itemView, viewType == SectionFeedAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE, actionHandler)
        }
    }
}
