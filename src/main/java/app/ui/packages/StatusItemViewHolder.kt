/*
 * Binds a status package item to a status card whose layout is chosen by view type. Factory.create
 * inflates the small, section or medium-or-large layout and tells the holder whether the embedded
 * item is a section. bind then fills the status attribution and linkified text. When the status
 * embeds other content, bind also fills that content's attribution, title, publisher, image and
 * avatar. A click on the card opens the status and a click on the embedded area opens the embedded
 * content, both using the item set by the last bind.
 */
package app.ui.packages

import ads2.ActionHandler
import ads2.FediverseServices
import ads2.TextLinkifier
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.feed.StatusItem
import app.feed.YoutubeVideoItem
import app.prefs.ViewUtils
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import app.ui.packages.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION
import app.ui.packages.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Only Factory.create builds it, so the inflated layout and the embeddedItemIsSection flag always
 * agree.
 */
class StatusItemViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: ActionHandler,
    embeddedItemIsSection: Boolean
) : PackageViewHolder(itemView) {

    private val attributionContainer = itemView.findViewById<View>(R.id.package_item_status_attribution_container)
    private val textContainer = itemView.findViewById<View>(R.id.package_item_status_text_container)
    private val numberView = itemView.findViewById<TextView>(R.id.package_item_status_number)
    private val textView = itemView.findViewById<TextView>(R.id.package_item_status_text)
    private val embeddedContainer = itemView.findViewById<View>(R.id.package_item_status_embedded_container)
    /**
     * These views are typed nullable and used only through safe calls, so layouts without them
     * still bind.
     */
    private val embeddedAttributionContainer: View? = itemView.findViewById(R.id.package_item_status_embedded_attribution_container)
    private val embeddedTextView: TextView? = itemView.findViewById(R.id.package_item_status_embedded_text)
    private val embeddedTitleView = itemView.findViewById<TextView>(R.id.package_item_status_embedded_title)
    private val embeddedAvatarView: FLMediaView? = itemView.findViewById(R.id.package_item_status_embedded_avatar)
    private val embeddedPublisherView = itemView.findViewById<TextView>(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImageView = itemView.findViewById<FLMediaView>(R.id.package_item_status_embedded_image)
    /**
     * Layouts without a separate image container fall back to the image view itself, so hiding the
     * container hides the image.
     */
    private val embeddedImageContainer = itemView.findViewById<View?>(R.id.package_item_status_embedded_image_container)
        ?: embeddedImageView
    private val contentBinder = FeedItemActionBar(itemView, actionHandler, true, false)
    private val attributionBinder = LinkBinder(section, attributionContainer, actionHandler, false)
    /**
     * Section layouts get no playback holder, so bind skips setItem for them.
     */
    private val sectionBinder = if (embeddedItemIsSection) null else PackagePlaybackHolder(itemView, actionHandler)
    private val embeddedAttributionBinder = embeddedAttributionContainer?.let {
        LinkBinder(section, it, actionHandler, false)
    }

    /**
     * Set by bind; the click listeners read it, so a click before the first bind would throw.
     */
    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener { onItemClick(it) }
        embeddedContainer.setOnClickListener { onEmbeddedClick(it) }
    }

    private fun onItemClick(v: View) {
        actionHandler.openItem(statusItem.statusFeedItem, v, "layout")
    }

    private fun onEmbeddedClick(v: View) {
        val item = statusItem.contentWrapper
        if (item != null) {
            actionHandler.openItem(item.item, v, "layout")
        }
    }

    private fun onSectionLinkClick(sectionLink: ValidSectionLink) {
        actionHandler.openSubsection(sectionLink)
    }

    /**
     * Any item other than a StatusPackageItem fails this cast.
     */
    override fun bind(packageItem: BasePackageItem, section: Section) {
        statusItem = packageItem as StatusPackageItem
        contentBinder.bindPackageItem(statusItem)
        val item = statusItem.statusFeedItem.legacyItem as FeedItem
        // Attribution URLs are hidden for pinned items from services outside
        // FediverseServices.serviceNames; statusItem.item is the embedded content if there is any,
        // else the status.
        val hideURLs = statusItem.isPinned && statusItem.item.service !in FediverseServices.serviceNames
        attributionBinder.bind(item, hideURLs)

        sectionBinder?.setItem(statusItem.contentWrapper?.item)

        ViewUtils.setTextOrHide(numberView, statusItem.numberLabel)
        val context = itemView.context
        var statusText = statusItem.text

        // a status whose text is only a URL shows no text
        if (Patterns.WEB_URL.matcher(statusText).matches()) {
            statusText = null
        }

        // Section links inside the text are colored brand red and open their subsection when
        // tapped, and the result is trimmed.
        val text = if (statusText != null) {
            TextLinkifier.linkify(
                statusText, statusItem.sectionLinks,
                ViewUtils.getColor(context, R.color.brand_red),
                null, false, section.getLinkSource()
            ) { sectionLink ->
                onSectionLinkClick(sectionLink)
            }?.trim()
        } else {
            null
        }
        textView.text = text
        // Text made only of whitespace hides the whole text container.
        textContainer.visibility = if (text != null && !text.isBlank()) View.VISIBLE else View.GONE

        val contentWrapper = statusItem.contentWrapper
        if (contentWrapper != null) {
            embeddedContainer.visibility = View.VISIBLE
            // The original is compared with this status by remote id. When the embedded content
            // resolves to this same status, its text is not repeated and its URLs are hidden.
            val originalItem = (contentWrapper.item.legacyItem as FeedItem).primaryItem.findOriginal()
            val isCurrentStatus = (statusItem.statusFeedItem.legacyItem as FeedItem).remoteServiceItemID == originalItem.remoteServiceItemID
            // URLs are also hidden for grouped content from services outside
            // FediverseServices.serviceNames.
            val hideEmbeddedURLs = isCurrentStatus ||
                    contentWrapper.item.isInGroup && contentWrapper.item.service !in FediverseServices.serviceNames
            embeddedAttributionBinder?.bind(
                originalItem,
                hideEmbeddedURLs
            )
            embeddedTextView?.run {
                val embeddedStatusText = if (isCurrentStatus) null else originalItem.statusText
                ViewUtils.setTextOrHide(this, embeddedStatusText)
            }

            val subtitle = contentWrapper.subtitle
            val contentItem = contentWrapper.item
            // Embedded statuses never show a title or publisher line; other content shows its
            // subtitle if it has one.
            ViewUtils.setTextOrHide(
                embeddedTitleView,
                if (subtitle == null || contentWrapper.item is StatusItem<*>) null else subtitle
            )
            // For YouTube, the attribution (or an empty string) and the YouTube name are formatted
            // into the on_service string and trimmed.
            val contentText = when (contentItem) {
                is StatusItem<*> -> null
                is YoutubeVideoItem<*> -> context.getString(R.string.on_service, contentWrapper.attribution
                    ?: "", context.getString(R.string.youtube)).trim().toString()
                else -> contentWrapper.attribution
            }
            ViewUtils.setTextOrHide(embeddedPublisherView, contentText)

            val hasImageOrVideo = contentWrapper.image != null || contentWrapper.isVideo
            // Video content keeps the image area even without an image.
            if (!hasImageOrVideo) {
                embeddedImageContainer.visibility = View.GONE
            } else {
                embeddedImageContainer.visibility = View.VISIBLE
                // Fediverse media is fitted whole inside the view, while other images are centered
                // and only scaled down, never up.
                if (contentItem.service in FediverseServices.serviceNames) {
                    embeddedImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageLoader.create(context)
                        .placeholder(R.color.gray_dark)
                        .load(contentWrapper.image)
                        .fitCenter()
                        .into(embeddedImageView)

                } else {
                    embeddedImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageLoader.create(context)
                        .placeholder(R.color.gray_dark)
                        .load(contentWrapper.image)
                        .into(embeddedImageView)
                }
            }

            // Avatars load circle-cropped over the default avatar placeholder; a missing author
            // image hides the view.
            embeddedAvatarView?.apply {
                val image = contentWrapper.authorImage
                if (image == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    ImageLoader.create(context)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .load(image)
                        .into(this)
                }
            }
            // With embedded content the status text gets five lines; without it the text may take
            // ten.
            textView.maxLines = 5
        } else {
            embeddedContainer.visibility = View.GONE
            textView.maxLines = 10
        }
    }

    companion object Factory {
        fun create(
            section: Section,
            viewType: ViewType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): StatusItemViewHolder {
            // Every other view type gets the medium-or-large layout.
            val layout = when (viewType) {
                ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                else -> R.layout.package_item_status_medium_or_large
            }

            // Inflated with the parent for layout params but not attached to it.
            val itemView = LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)

            return StatusItemViewHolder(
                section,
                itemView,
                actionHandler,
                embeddedItemIsSection = viewType == ITEM_STATUS_SECTION
            )
        }
    }
}
