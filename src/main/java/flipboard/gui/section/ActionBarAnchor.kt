/*
 * Describes the view an action bar anchors to and which like, flip and share buttons it shows; the
 * item variant also carries the feed item and two extra flags.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ActionBarAnchor(
    val anchorView: View,
    val showLike: Boolean,
    val showFlip: Boolean,
    val showShare: Boolean,
) {
    class ItemActionBarAnchor(
        val item: FeedItem,
        anchorView: View,
        showLike: Boolean = false,
        showFlip: Boolean = false,
        showShare: Boolean = false,
        val fromOverflowButton: Boolean = false,
        val showDoNotInterest: Boolean = false,
    ) : ActionBarAnchor(anchorView, showLike, showFlip, showShare)
}
