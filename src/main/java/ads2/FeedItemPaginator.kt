package ads2

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.util.BrandSafety

/**
 * Returns the items that are brand safe after the last regular group of [precedingGroups].
 *
 * Items carrying brand safety keys are kept only if all items seen before them fit their ad;
 * other items are kept only if they fit the last such ad item.
 *
 * @param precedingGroups The groups placed before these items.
 * @return A sequence containing only the items that pass these checks.
 */
fun Sequence<FeedItem>.paginateItems(precedingGroups: List<Group>): Sequence<FeedItem> {
    val previousItems = mutableListOf<FeedItem>()
    val group = precedingGroups.findLast { it.pageType == Group.GroupKind.REGULAR }
    var itemToPaginate: FeedItem? = null
    // The sequence is lazy and these steps run item by item, so the state below only holds items
    // already reached. That state is shared, so iterating the result twice appends items again.
    return this
        .filter { isInGroup(group, it) }
        .filter { matchesGroupOrChildren(group, it) }
        .onEach { item ->
            val ad = item.adHolder
            if (ad?.brandSafetyKeys != null) {
                // Only the latest keyed item is kept, and keyed items never enter previousItems.
                itemToPaginate = item
            } else {
                previousItems += item
            }
        }
        .filter { item -> passesAdCheck(previousItems, itemToPaginate, item) }
}

private fun isInGroup(group: Group?, it: FeedItem) = BrandSafety.isSafeWithinGroup(it, group)

private fun matchesGroupOrChildren(group: Group?, it: FeedItem): Boolean {
    return if (it.isGroup) {
        // A group whose items list is null fails through the ?: false fallback.
        it.items?.all { item -> BrandSafety.isSafeAfterPrecedingGroup(item, group) }
    } else {
        BrandSafety.isSafeAfterPrecedingGroup(it, group)
    } ?: false
}

private fun passesAdCheck(previousItems: MutableList<FeedItem>, itemToPaginate: FeedItem?, item: FeedItem): Boolean {
    val adHolder = item.adHolder
    val itemKeys = adHolder?.brandSafetyKeys
    if (adHolder != null && itemKeys != null) {
        // With no earlier items, all() returns true and the ad item is kept.
        return previousItems.all { it1 -> BrandSafety.isBrandSafe(it1, adHolder.ad, itemKeys) }
    }
    val brandSafetyKeys: BrandSafetyKeys? = itemToPaginate?.adHolder?.brandSafetyKeys
    val ad: Ad? = itemToPaginate?.flintAd
    // Items pass unchecked until a keyed ad item has been seen.
    return ad == null || brandSafetyKeys == null || BrandSafety.isBrandSafe(item, ad, brandSafetyKeys)
}
