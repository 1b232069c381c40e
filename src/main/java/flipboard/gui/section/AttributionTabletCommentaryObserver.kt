/*
 * When a feed item's commentary changes, hands AttributionTablet.refreshSubtitle for the held
 * tablet to FlipboardManager's postFunctionToMain instead of calling it directly.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class AttributionTabletCommentaryObserver(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.getInstance().postFunctionToMain {
            AttributionTablet.refreshSubtitle(tablet)
        }
    }
}
