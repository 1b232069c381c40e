/*
 * Drives the action row under a feed item: share, like, comment, flip and overflow buttons, plus
 * an optional timestamp. Each click hands the currently bound FeedItem to the ActionHandler. A
 * commentary observer keeps the like icon current, and it is registered only while the view is
 * attached to a window. Overlay mode switches every tint to white instead of theme colors.
 * bindFeedItem must run before the view is first attached, because the attach listener reads
 * feedItem.
 */
package app.ui.packages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.ImageViewCompat

import ads2.ActionHandler

import app.feed.ValidItem
import app.prefs.ViewUtils

import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

import text.ColorUtils2
import time.DateFormatter

class FeedItemActionBar(private val itemView: View,
                        actionHandler: ActionHandler,
                        private val showTimestamp: Boolean,
                        private var isOverlay: Boolean) {
    /**
     * Set only by bindFeedItem; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    init {
        // The listener reads observer when the callback fires, not now, so it can refer to the
        // property declared below.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = feedItem.addObserver(observer)
            override fun onViewDetachedFromWindow(v: View) = feedItem.removeObserver(observer)
        })
    }

    private val observer = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateLikeIcon(item.isLiked)
        }
    }

    private val shareButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_share)
    private val likeButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_like)
    private val commentButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_comment)
    private val flipButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_action_bar_timestamp)
    /**
     * Resolved once, at construction.
     */
    private val whiteColor = ViewUtils.getColor(itemView.context, R.color.white)

    /**
     * This block must stay below the view lookups, because setOverlay touches those fields.
     */
    init {
        // Forced, because the constructor has already stored isOverlay, so the inequality check
        // would otherwise skip the first tint.
        setOverlay(isOverlay, forceUpdate = true)
        shareButton.setOnClickListener { onShareClicked(actionHandler, this, it) }
        commentButton.setOnClickListener { onCommentClicked(actionHandler, this, it) }
        likeButton.setOnClickListener { onLikeClicked(actionHandler, this, it) }
        flipButton.setOnClickListener { onFlipClicked(actionHandler, this, it) }
        overflowButton.setOnClickListener { onOverflowClicked(actionHandler, this, it) }
    }

    /**
     * The handlers read holder.feedItem at click time, so they always use the most recently bound
     * item.
     */
    companion object {
        private fun onShareClicked(actionHandler: ActionHandler, holder: FeedItemActionBar, view: View) {
            actionHandler.openItemShare(holder.feedItem)
        }

        private fun onCommentClicked(actionHandler: ActionHandler, holder: FeedItemActionBar, view: View) {
            actionHandler.openFeedItemInContext(holder.feedItem)
        }

        private fun onLikeClicked(actionHandler: ActionHandler, holder: FeedItemActionBar, view: View) {
            actionHandler.openItemActions(holder.feedItem, view)
        }

        private fun onFlipClicked(actionHandler: ActionHandler, holder: FeedItemActionBar, view: View) {
            actionHandler.openFeedItemDetail(holder.feedItem)
        }

        private fun onOverflowClicked(actionHandler: ActionHandler, holder: FeedItemActionBar, view: View) {
            // The three false flags are passed through unchanged.
            actionHandler.openOverflowMenu(holder.feedItem, view, false, false, false)
        }
    }

    private fun tintColor(): Int =
            if (isOverlay) whiteColor else ViewUtils.getThemeColor(itemView.context, R.attr.buttonDefault)

    /**
     * The liked drawable is used untinted; the unliked one is mutated before its color filter is
     * set, so the filter does not leak into other users of the same resource.
     */
    private fun updateLikeIcon(isLiked: Boolean) {
        likeButton.setImageDrawable(if (isLiked) {
            ViewUtils.getDrawable(likeButton.context, R.drawable.ic_blnc_heart_filled)
        } else {
            ViewUtils.getDrawable(likeButton.context, R.drawable.ic_blnc_heart).mutate().apply {
                colorFilter = ColorUtils2.createColorFilter(tintColor())
            }
        })
    }

    fun bind(item: ValidItem<FeedItem>, dateCreated: Long? = item.dateCreated) {
        bindFeedItem(item.legacyItem, dateCreated)
    }

    /**
     * The observer moves from the old item to the new one only while the view is attached;
     * otherwise the attach listener registers it later.
     */
    fun bindFeedItem(item: FeedItem, dateCreated: Long? = null) {
        val attached = itemView.isAttachedToWindow
        if (attached && this::feedItem.isInitialized) {
            feedItem.removeObserver(observer)
        }
        feedItem = item
        if (attached) {
            feedItem.addObserver(observer)
        }
        shareButton.visibility = if (item.canShareUrl()) View.VISIBLE else View.GONE
        if (feedItem.isLikeableByUser(FlipboardManager.instance.user)) {
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(feedItem.isLiked)
        } else {
            likeButton.visibility = View.GONE
        }
        // Flip visibility depends on the same canShareUrl check as share.
        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE
        timestampView.visibility = if (showTimestamp) View.VISIBLE else View.GONE
        if (showTimestamp) {
            // An explicit dateCreated wins over the item's own; a null or non-positive value (e.g.
            // 0) fails takeIf, so the text is cleared.
            timestampView.text = (dateCreated ?: item.dateCreated)?.takeIf { it > 0 }?.let { DateFormatter.format(it, itemView.context, false) }
        }
    }

    /**
     * For a StatusPackageItem with a status item, that item is bound; otherwise the row's own item
     * is, together with its date.
     */
    fun bindPackageItem(packageItem: FeedItemRow<out ValidItem<FeedItem>>) {
        val feedItem = (packageItem as? StatusPackageItem)?.statusFeedItem?.legacyItem ?: packageItem.item.legacyItem
        bindFeedItem(feedItem, feedItem.dateCreated)
    }

    fun setOverlay(isOverlay: Boolean, forceUpdate: Boolean = false) {
        // Without forceUpdate, a repeat call with the same value does nothing.
        if (forceUpdate || this.isOverlay != isOverlay) {
            this.isOverlay = isOverlay
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(tintColor()))
            ImageViewCompat.setImageTintList(commentButton, ColorStateList.valueOf(tintColor()))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(tintColor()))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(tintColor()))
            timestampView.setTextColor(if (isOverlay) whiteColor else ViewUtils.getThemeColor(itemView.context, R.attr.textTertiary))
            // The like icon reads feedItem.isLiked, so it is redrawn only once an item is bound;
            // the first bind redraws it anyway.
            if (this::feedItem.isInitialized) {
                updateLikeIcon(feedItem.isLiked)
            }
        }
    }
}
