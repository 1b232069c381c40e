/*
 * Binds a video package item into a small or medium row layout and sends taps to the action
 * handler. The factory chooses the layout from the view type and inflates it, and the constructor
 * finds the child views, builds three helper binders over them and registers click listeners. Each
 * bind call stores the item, passes attribution, link and playback state to the helpers, and then
 * fills the caption, images, title, avatar, publisher name and timestamp.
 */
package app.ui.packages

import ads2.ActionHandler
import ads2.BrandText
import ads2.TextLinkifier
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.YoutubeVideoItem
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import time.DateFormatter

class VideoRowViewHolder private constructor(section: Section, itemView: View, private val actionHandler: ActionHandler) : PackageViewHolder(itemView) {
    /**
     * Holds the item from the latest bind, so on a recycled holder the click listeners act on
     * whatever the row shows now. The listeners read it, so bind must run before any tap.
     */
    private lateinit var videoItem: VideoPackageItem

    private val attributionContainer: View = itemView.findViewById(R.id.package_item_video_attribution_container)
    private val captionView: TextView = itemView.findViewById(R.id.package_item_video_caption)
    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_video_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_video_timestamp)

    private val attributionBinder: FeedItemActionBar = FeedItemActionBar(itemView, actionHandler, false, false)
    /**
     * The link binder works on the attribution container only, not on the whole row.
     */
    private val linkBinder: LinkBinder = LinkBinder(section, attributionContainer, actionHandler, false, true)
    private val actionsBinder: PackagePlaybackHolder = PackagePlaybackHolder(itemView, actionHandler)

    init {
        // A tap anywhere on the row opens the current item with the "layout" source tag.
        itemView.setOnClickListener { actionHandler.openItem(videoItem.item, itemView, "layout") }
        publisherAvatar.setOnClickListener {
            // An avatar tap opens a subsection only when the current item has a section link;
            // otherwise the tap does nothing.
            videoItem.sectionLink?.let {
                actionHandler.openSubsection(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if the holder is given any other kind of package
        // item.
        videoItem = packageItem as VideoPackageItem

        attributionBinder.bindPackageItem(videoItem)
        // The second argument is true only when the item is pinned and its service is not
        // "activity", so a pinned activity item passes false.
        linkBinder.bind(videoItem.item.legacyItem, videoItem.isPinned && videoItem.item.service != "activity")
        actionsBinder.setItem(videoItem.item)

        val context = itemView.context
        // The caption comes from the source text and is null when there is no source, when the
        // whole text matches a web URL, or when linkifying returns null. Section links in the text
        // use the brand red color, and tapping one opens that subsection.
        val caption = videoItem.source?.text?.takeIf {
            // Text that is only a URL is not shown as a caption.
            !Patterns.WEB_URL.matcher(it).matches()
        }?.let {
            TextLinkifier.linkifyText(it,
                    videoItem.source?.sectionLinks,
                    ViewUtils.getColor(context, R.color.brand_red),
                    null,
                    false,
                    section.isMagazineSection) {
                actionHandler.openSubsection(it)
            }?.trim()
        }
        ViewUtils.setTextOrGone(captionView, caption)

        // A null image list becomes an empty list, so setImages always gets a list.
        mediaGroup.setImages(videoItem.images?.map { FLMediaViewGroup.Item.ImageItem(it) }
                ?: emptyList(), null, null)

        ViewUtils.setTextOrGone(titleView, videoItem.title)

        val avatar = videoItem.sectionLink?.imageUrl
        // This must run after linkBinder.bind, because isHidden is read here. The avatar shows
        // only when imageUrl is non-null and the link is visible.
        if (avatar != null && !linkBinder.isHidden) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.create(context).load(avatar)
                    .placeholder(R.drawable.avatar_default)
                    .fit()
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        // The publisher name is built from the section link, the thumbnail URL, the item price and
        // the author display name, with a flag that is true only for YouTube items. Tapping a link
        // inside it opens that subsection.
        publisherName.text = BrandText.buildBrandText(context,
                videoItem.sectionLink,
                videoItem.thumbnailUrl,
                videoItem.item.legacyItem.itemPrice,
                ViewUtils.getThemeColor(context, R.attr.textPrimary),
                FlipboardManager.instance.normalFont,
                videoItem.item is YoutubeVideoItem,
                videoItem.item.authorDisplayName) {
            actionHandler.openSubsection(it)
        }
        // High-quality items get the red bolt icon at the start of the text. Passing 0 sets no
        // drawable, so a recycled row does not keep an earlier bolt.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.highQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        // A null creation date sets the text to null, which removes any timestamp left from an
        // earlier bind.
        timestampView.text = videoItem.item.dateCreated?.let { DateFormatter.formatRelativeTime(it, itemView.context, false) }
    }

    companion object Factory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): VideoRowViewHolder {
            // Only the small and medium video view types are accepted; any other type throws
            // IllegalArgumentException with the type in its message.
            val layoutId = when (viewType) {
                ViewType.ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
                ViewType.ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoRowViewHolder::class.java.simpleName}!")
            }

            // The view is inflated without attaching it to the parent; the parent is passed only
            // so its layout params apply.
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return VideoRowViewHolder(section, view, actionHandler)
        }
    }
}
