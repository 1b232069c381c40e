/*
 * Passes commentary changes on a feed item to an item action bar so the bar refreshes for that
 * item.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class CommentaryObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        // The refresh is posted to the main thread, whatever thread reported the change.
        FlipboardManager.instance.runFunctionOnMainThread {
            updateCommentary(actionBar, item)
        }
    }

    private fun updateCommentary(actionBar: ItemActionBar, item: FeedItem) {
        actionBar.onItemChanged(item)
    }
}
