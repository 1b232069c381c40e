/*
 * Binds one feed item into one of three layouts (small, medium or large, and full page), filling
 * in the title, images, excerpt, paywall badge, publisher avatar and publisher text. The factory
 * picks the layout from the view type and derives two flags: overlay for full page and smallSize
 * for small. These flags shape the action bar, link binder, paywall indicator and text colour.
 * Views missing from a layout are held as nullable and skipped with safe calls. bind must run
 * before any tap, because both click listeners read the lateinit genericItem.
 */
package app.ui.packages

import ads2.ActionHandler
import ads2.BrandText
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.AudioItem
import app.feed.AuthorInfo
import app.feed.YoutubeVideoItem
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyHolderDimen
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageItemGenericViewHolder private constructor(section: Section, itemView: View, private val overlay: Boolean,
                                                       private val smallSize: Boolean, private val actionHandler: ActionHandler): PackageViewHolder(itemView) {

    companion object Factory {
        /**
         * Accepts only the four post view types and throws IllegalArgumentException for any other.
         * Medium and large share one layout and are told apart later in bind by
         * packageItem.viewType.
         */
        fun create(section: Section, viewType: SectionFeedAdapter.Companion.ViewType, parent: ViewGroup, actionHandler: ActionHandler): PackageItemGenericViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    when (viewType) {
                        SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                        SectionFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM,
                        SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE -> R.layout.package_item_generic_medium_or_large
                        SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                        else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackageItemGenericViewHolder::class.java.simpleName}!")
                    }, parent, false)
            // overlay is true only for ITEM_POST_FULL_PAGE, and smallSize is true only for
            // ITEM_POST_SMALL.
            return PackageItemGenericViewHolder(section, view, viewType == SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE,
                    viewType == SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL, actionHandler)
        }
    }

    /**
     * Replaced on every bind; a tap before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var genericItem: FeedItemModel

    private val attributionContainer: View = itemView.findViewById(R.id.package_item_generic_attribution_container)
    /**
     * The nullable views here exist only in some of the three layouts, so findViewById yields null
     * in the others.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout? = itemView.findViewById(R.id.package_item_generic_image_aspect_ratio_frame_layout)
    private val smallImageContainer: View? = itemView.findViewById(R.id.package_item_generic_small_image_container)
    private val imageGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_generic_image_group)
    private val backgroundImage: FLMediaView? = itemView.findViewById(R.id.package_item_generic_image_background)
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(R.id.package_item_generic_paywall_indicator)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_generic_title)
    private val excerptView: TextView? = itemView.findViewById(R.id.package_item_generic_excerpt)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_generic_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_generic_publisher_name)

    /**
     * Resolved only the first time a numbered title is built.
     */
    private val brandColor: Lazy<Int> = lazy { ViewUtils.getColor(itemView.context, R.color.brand_red) }
    private val whiteColor: Int = ViewUtils.getColor(itemView.context, R.color.white)

    /**
     * These three helpers are created once per holder and rebound with each new item in bind.
     */
    private val attribution: FeedItemActionBar = FeedItemActionBar(itemView, actionHandler, true, overlay)
    private val metadata: LinkBinder = LinkBinder(section, attributionContainer, actionHandler, overlay)
    private val actions: PackagePlaybackHolder = PackagePlaybackHolder(itemView, actionHandler)

    init {
        itemView.setOnClickListener {
            actionHandler.openItem(genericItem.item, itemView, "layout")
        }
        publisherAvatar.setOnClickListener {
            // With no link, tapping the avatar does nothing.
            genericItem.link?.let(actionHandler::openSubsection)
        }
    }

    /**
     * Does not read genericItem, so it can be called before bind.
     */
    fun resetPaywall() {
        paywallIndicator.showHintIfNeeded()
    }

    private fun getBrandColor(): Int {
        return brandColor.value
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any row that is not a FeedItemModel.
        genericItem = packageItem as FeedItemModel
        attribution.bindPackageItem(genericItem)
        val feedItem = packageItem.item.legacyItem as FeedItem
        // The pinned flag is true only for a pinned item whose service is not "activity"; unpinned
        // items always pass false.
        metadata.bind(feedItem, if (genericItem.isPinned) genericItem.item.service != "activity" else false)
        actions.setItem(packageItem.item)
        // Audio gets a square frame, and everything else gets roughly 16:9 (1.7778 ≈ 16/9).
        aspectRatioFrame?.setAspectRatio(
            if (genericItem.item is AudioItem) 1f
            else {
                1.7778f
            }
        )

        val context = itemView.context

        // The full-page layout has a background view and loads only the first image; other layouts
        // go through the image group.
        if (backgroundImage != null) {
            ImageLoader.create(context)
                    .validImage(packageItem.images?.firstOrNull())
                    .into(backgroundImage)
        } else {
            val packageItems = packageItem.images?.map { FLMediaViewGroup.Item.ImageItem(@Suppress("EXPERIMENTAL_API_USAGE") it) as FLMediaViewGroup.Item }
            // With no images the excerpt may take 4 lines and both image areas are hidden;
            // otherwise it takes 2 lines. Each branch sets visibility explicitly, so a rebound
            // holder doesn't keep the previous item's state.
            if (packageItems.isNullOrEmpty()) {
                excerptView?.maxLines = 4
                aspectRatioFrame?.visibility = View.GONE
                smallImageContainer?.visibility = View.GONE
            } else {
                excerptView?.maxLines = 2
                aspectRatioFrame?.visibility = View.VISIBLE
                smallImageContainer?.visibility = View.VISIBLE
                imageGroup?.setImages(packageItems, null, null)
            }
        }

        paywallIndicator.visibility = if (genericItem.item.hasPaywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.useSmallVariant = smallSize

        // For number 3 and text "Foo", the builder starts empty, so the span covers 0 to 3 ("3. ")
        // in brand colour and the result is "3. Foo". Without a number the plain text is used.
        titleView.text = genericItem.number?.let {
            SpannableStringBuilder().run {
                val span = ForegroundColorSpan(getBrandColor())
                val start = length
                append("$it. ")
                setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(genericItem.text)
                SpannedString(this)
            }
        } ?: genericItem.text

        // Only the large view type shows an excerpt, built from subtext; every other type hides
        // it.
        if (packageItem.viewType == SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE) {
            excerptView?.run {
                ViewUtils.setTextOrGone(this, packageItem.subtext)
            }
        } else {
            excerptView?.visibility = View.GONE
        }

        val avatarUrl = genericItem.link?.image
        // The avatar shows only when the link has an image and the link binder does not ask to
        // hide it.
        if (avatarUrl != null && !metadata.shouldHideAvatar()) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.create(context)
                    .validImage(avatarUrl)
                    .placeholderRes(R.drawable.avatar_default)
                    .noBorder()
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        val itemPrice = (packageItem.item.legacyItem as FeedItem).itemPrice
        // Overlay layouts draw over an image, so they use white instead of the theme's primary
        // text colour.
        val textColor = if (overlay) whiteColor else ViewUtils.getThemeColor(context, R.attr.textPrimary)
        val normalFace = FlipboardManager.instance.normalFont
        // Tapping a link inside the publisher text opens that subsection through the same action
        // handler.
        publisherName.text = BrandText.buildPublisherText(context,
                packageItem.link,
                packageItem.url,
                itemPrice,
                textColor,
                normalFace,
                packageItem.item is YoutubeVideoItem,
                (packageItem.item as? AuthorInfo)?.authorDisplayName) { actionHandler.openSubsection(it) }

        // Sets the red bolt on the left for high-priority items; passing 0 clears any bolt left
        // from an earlier bind.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
            if (genericItem.highPriority) R.drawable.ic_redbolt else 0,
            0,
            0,
            0
        )
    }
}
