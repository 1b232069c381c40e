package app.ui.packages

import app.feed.ValidItem
import app.feed.GroupItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/**
 * The row's item is the gateway item, and the header text comes from the franchise group's title.
 * This row is always FRANCHISE_SINGLE and never grouped.
 */
class FranchiseGatewayItem(
    franchiseItem: GroupItem<FeedItem>,
    gatewayItem: ValidItem<FeedItem>
) : FeedItemRow<ValidItem<FeedItem>>(
    viewType = ViewType.FRANCHISE_SINGLE,
    item = gatewayItem,
    inGroup = false
) {
    val gatewayItem = gatewayItem
    val headerText = franchiseItem.title
}
