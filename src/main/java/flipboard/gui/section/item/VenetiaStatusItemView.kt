/*
 * Wraps a StatusItemComposeView and fills it with a Commentary built from the item's original.
 * bind first removes the previous item's observer, then registers an attach-state listener. That
 * listener adds a commentary observer to the item on attach and removes it on detach, and each
 * change callback rebuilds the commentary. Because bind also registers right away when the view is
 * already attached, it works whether it runs before or after attachment.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * A status item shown as a note. The note follows the item's commentary changes while the view
 * is attached.
 */
internal class VenetiaStatusItemView(context: Context) : FrameLayout(context), FeedItemView {

    private val noteView = StatusItemComposeView(context)
    private lateinit var item: FeedItem
    /**
     * The listener for the currently bound item only; null before the first bind.
     */
    private var attachListener: AttachStateListener? = null

    init {
        addView(noteView)
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        // The previous item's observer leaves with its listener, so only the bound item updates
        // this view.
        attachListener?.let {
            it.onViewDetachedFromWindow(this)
            removeOnAttachStateChangeListener(it)
        }
        this.item = item
        val listener = AttachStateListener(item, CommentaryObserver(this))
        attachListener = listener
        addOnAttachStateChangeListener(listener)
        // Adding a listener does not report an attachment that has already happened, so it is
        // triggered by hand; otherwise no observer would be registered until the next attach.
        if (isAttachedToWindow) {
            listener.onViewAttachedToWindow(this)
        }
        // Fills the note right away, without waiting for a change event.
        updateCommentary(item)
    }

    private fun updateCommentary(item: FeedItem) {
        // Built from findOriginal's result rather than the item itself. A null id becomes an empty
        // string, null section links count as empty, and links that map to null are dropped.
        val original = item.findOriginal()
        noteView.commentary = Commentary(
            id = original.id ?: "",
            type = original.type,
            text = original.text,
            dateCreated = original.dateCreated,
            userId = original.userid,
            service = original.service,
            authorDisplayName = original.authorDisplayName,
            authorUsername = original.authorUsername,
            authorImage = original.authorImage?.toValidImage(),
            sectionLinks = original.sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() },
        )
    }

    /**
     * Keeps the exact observer instance, so detaching removes the same one that attaching added.
     */
    private class AttachStateListener(private val item: FeedItem, private val observer: CommentaryObserver) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            item.addObserver(observer)
        }
        override fun onViewDetachedFromWindow(view: View) {
            item.removeObserver(observer)
        }
    }

    /**
     * A new instance is created on every bind and holds the view, so any change from its item
     * rebuilds this view's note.
     */
    private class CommentaryObserver(private val outer: VenetiaStatusItemView) : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            outer.updateCommentary(item)
        }
    }
}
