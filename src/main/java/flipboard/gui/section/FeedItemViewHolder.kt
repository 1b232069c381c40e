/*
 * Sealed holder pairing a service name with an optional view; the item variant defaults service to
 * the item's own service.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class FeedItemViewHolder(val service: String?, val itemView: View?) {
    class FeedItemHolder(val item: FeedItem, service: String? = item.service, itemView: View?) : FeedItemViewHolder(service, itemView)
}
