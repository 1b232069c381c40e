/*
 * Shows the details of the video now playing at the top of the TV player list: its title, a
 * collapsible description, an action bar and a publisher line. bindItem fills the views from a
 * VideoItemState and resets the text to its collapsed state. It then posts an ellipsis check to
 * run after layout, and that check decides whether the expand/collapse control is shown. Tapping
 * the control flips the expanded flag through setExpanded, which changes the line limits of title
 * and description together and turns the arrow icon. Links in the publisher line go back through
 * the ActionHandler to open the linked section.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import ads2.BrandText
import ads2.linkify
import app.feed.YoutubeVideoItem
import app.prefs.ViewUtils
import app.ui.packages.FeedItemActionBar
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import text.StringUtils

class CurrentVideoViewHolder(
        parent: ViewGroup,
        private val actionHandler: ActionHandler,
) : PlayerItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.tv_player_current_video_info, parent, false),
) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_video_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.tv_video_description)
    private val expandCollapseContainer = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_container)
    private val expandCollapseIcon = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_icon)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(R.id.tv_video_publisher_avatar)
    private val publisherName = itemView.findViewById<TextView>(R.id.tv_video_publisher_name)
    private val cardBinder = FeedItemActionBar(itemView, actionHandler, true, false)

    /**
     * True while title and description show all their lines. Only setExpanded changes it, and each
     * bindItem resets it to false.
     */
    private var expanded = false

    init {
        // The whole container, not just the icon, toggles the expanded state.
        expandCollapseContainer.setOnClickListener { view ->
            onToggleClick(view)
        }
    }

    private fun onToggleClick(view: View) {
        setExpanded(!expanded)
    }

    /**
     * Shows the toggle only when the description's last visible line ends in an ellipsis, which
     * means some text is hidden. If the TextView has no layout yet, nothing changes and the toggle
     * keeps its current visibility. The lines > 0 check keeps getEllipsisCount from being asked
     * about line -1 on an empty layout.
     */
    private fun updateEllipsis() {
        descriptionView.layout?.let { layout ->
            val lines = layout.lineCount
            val hasEllipsis = lines > 0 && layout.getEllipsisCount(lines - 1) > 0
            expandCollapseContainer.visibility = if (hasEllipsis) View.VISIBLE else View.GONE
        }
    }

    private fun onLinkClick(link: ValidSectionLink) {
        actionHandler.openSubsection(link)
    }

    /**
     * Collapsed limits are 4 title lines and 2 description lines, and expanded lifts both to
     * Integer.MAX_VALUE. The icon turns 180 degrees when expanded and back to 0 when collapsed.
     */
    private fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
        if (isExpanded) {
            titleView.maxLines = Integer.MAX_VALUE
            descriptionView.maxLines = Integer.MAX_VALUE
            expandCollapseIcon.rotation = 180f
        } else {
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandCollapseIcon.rotation = 0f
        }
    }

    /**
     * Only VideoItemState rows with a non-null videoItem are bound. Other row kinds and null items
     * leave the views untouched.
     */
    override fun bindItem(item: PlayerListItem) {
        when (item) {
            is VideoItemState -> item.videoItem?.let { videoItem ->
                cardBinder.bind(videoItem)

                val itemView = itemView
                val context = itemView.context

                titleView.text = videoItem.title
                // Hidden first so a toggle left visible by an earlier item in this recycled holder
                // doesn't show before the new description is measured.
                expandCollapseContainer.visibility = View.GONE
                // The description is dropped when it equals the title, so the same text isn't
                // shown twice. Otherwise it is linkified in the secondary text colour and the bold
                // font.
                ViewUtils.setOptionalText(
                        descriptionView,
                        videoItem.description
                                ?.takeIf { it != videoItem.title }
                                ?.let {
                                    it.linkify(
                                            null,
                                            ViewUtils.getAttrColor(context, R.attr.textSecondary),
                                            FlipboardManager.getInstance().boldFont,
                                    )
                                },
                )
                setExpanded(false)
                // The ellipsis count is only known after the new text and the 2-line limit have
                // been laid out, so the check is posted to run after layout.
                descriptionView.post {
                    updateEllipsis()
                }
                // publisher
                videoItem.authorSectionLink?.let { link ->
                    val logo = link.image
                    // The avatar is shown only if the link has an image, which is loaded
                    // circle-cropped with the default avatar as placeholder.
                    if (logo != null) {
                        publisherAvatar.visibility = View.VISIBLE
                        ImageLoader.create(context)
                                .loadValidImage(logo)
                                .placeholder(R.drawable.avatar_default)
                                .circleCrop()
                                .into(publisherAvatar)
                    } else {
                        publisherAvatar.visibility = View.GONE
                    }

                    // Prefers the link's imageUrl and falls back to the item's authorImageUrl,
                    // each passed through StringUtils.toUnsecureUrl. The result is null when both
                    // are missing.
                    val unsecureAuthorImageUrl = link.imageUrl?.let {
                        StringUtils.toUnsecureUrl(it)
                    } ?: videoItem.authorImageUrl?.let {
                        StringUtils.toUnsecureUrl(it)
                    }

                    // Links tapped in the publisher text go to onLinkClick, which opens the
                    // section through the ActionHandler.
                    publisherName.text = BrandText.buildPublisherText(
                            context,
                            link,
                            unsecureAuthorImageUrl,
                            (videoItem.legacyItem as FeedItem).itemPrice,
                            ViewUtils.getAttrColor(context, R.attr.textTertiary),
                            FlipboardManager.getInstance().normalFont,
                            (videoItem is YoutubeVideoItem),
                            videoItem.authorDisplayName,
                            { this.onLinkClick(it) },
                    )
                    // A red bolt goes at the start of the name only when contentQuality is high.
                    // Passing 0 clears any drawable left by a previous bind.
                    publisherName.setCompoundDrawablesWithIntrinsicBounds(
                            if (videoItem.contentQuality == "high") R.drawable.ic_redbolt else 0,
                            0,
                            0,
                            0,
                    )
                }
            }
            else -> {}
        }
    }
}
