package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem

internal class VenetiaStatusItemView {

    private fun updateCommentary(item: FeedItem) {
    }

    /**
     * The observer is only registered while the view is attached, so the item drops it on detach.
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
     * Forwards each commentary change on the item to updateCommentary.
     */
    private class CommentaryObserver(private val outer: VenetiaStatusItemView) : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            outer.updateCommentary(item)
        }
    }
}
