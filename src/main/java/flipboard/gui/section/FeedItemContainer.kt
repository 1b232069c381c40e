/*
 * Plain holder that wraps a single feed item.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemContainer(val item: FeedItem)
