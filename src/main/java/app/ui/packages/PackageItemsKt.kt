/*
 * Helpers over package items. They choose a feed item's display size, count content items, visit
 * them, and flatten them into legacy FeedItem objects. The count and visit helpers accept
 * different package types. Native ad storyboards are visited but count 0. Covers and franchise
 * carousels are only flattened.
 */
package app.ui.packages

import ads2.FullBleedChecker
import app.feed.ValidItem
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * Only Undefined is resolved: FullPage if FullBleedChecker accepts the item and image at the
 * parent's width and height, otherwise the adapter default. Any explicit size, such as FullPage,
 * is returned unchanged.
 */
internal fun resolveItemSize(
    item: ValidItem<FeedItem>,
    image: ValidImage,
    size: ValidItem.DisplaySize,
    parentWidth: Int,
    parentHeight: Int
) = when(size) {
    ValidItem.DisplaySize.Undefined -> if (FullBleedChecker.isFullBleedCandidate(
            item,
            image,
            parentWidth,
            parentHeight
        )
    ) {
        ValidItem.DisplaySize.FullPage
    } else {
        SectionFeedAdapter.defaultItemSize
    }
    else -> size
}

/** [resolveItemSize] for an item that may have no image; without one only the adapter default applies. */
@JvmName("resolveItemSizeOrDefault")
internal fun ValidItem<FeedItem>.resolveItemSize(image: ValidImage?, size: ValidItem.DisplaySize, parentWidth: Int, parentHeight: Int) =
    if (image != null) resolveItemSize(this, image, size, parentWidth, parentHeight)
    else if (size == ValidItem.DisplaySize.Undefined) SectionFeedAdapter.defaultItemSize else size

/**
 * Sums countPackageItems over the collection; an empty collection gives 0.
 */
fun Collection<BasePackageItem>.countItems(): Int {
    return fold(0) { c, i ->
        c + i.countPackageItems()
    }
}

/**
 * A package with a content list counts its list size, a single-item row counts 1, and any other
 * type counts 0.
 */
fun BasePackageItem.countPackageItems() = when (this) {
    is HasContentItems -> items.size
    is FeedItemRow<*> -> 1
    else -> 0
}

/**
 * maxItems only caps content lists, through take: 5 items with maxItems 3 visits 3, and a negative
 * maxItems throws. Single rows and native ads are visited once even when maxItems is 0.
 */
fun BasePackageItem.forEachPackageItem(
    maxItems: Int,
    action: (ValidItem<FeedItem>) -> Unit
) {
    if (this is HasContentItems) {
        items.take(maxItems).forEach {
            action(it)
        }
    } else if (this is FeedItemRow<*>) {
        action(item)
    } else if (this is NativeAdStoryboardItem) {
        // A native ad whose item yields no ValidItem is skipped without calling action.
        item.toValidItem()?.run {
            action(this)
        }
    }
}

/**
 * Keeps collection order, with each package's own items in list order. Every legacyItem is cast to
 * FeedItem, so any other type throws ClassCastException. Types matching no branch add nothing.
 */
fun Collection<BasePackageItem>.flattenFeedItems(): MutableList<FeedItem> {
    val feedItems = mutableListOf<FeedItem>()
    forEach { item ->
        when(item) {
            is HasContentItems -> {
                // HasContentItems is checked first, so a type that is also a FeedItemRow is
                // flattened as a list.
                val list: MutableList<FeedItem> = item.items.map { it.legacyItem as FeedItem }.toMutableList()
                feedItems.addAll(list)
            }

            is FeedItemRow<*> -> {
                feedItems.add(item.item.legacyItem as FeedItem)
            }

            is CoverItemViewModel -> {
                feedItems.add(item.coverItem.legacyItem as FeedItem)
            }

            is FranchiseCarouselItem -> {
                item.items.forEach {
                    feedItems.add(it.legacyItem as FeedItem)
                }
            }

            else -> {}
        }
    }
    return feedItems
}

/** The adapter's names for [countPackageItems] and [forEachPackageItem]. */
fun BasePackageItem.contentItemCount() = countPackageItems()
fun BasePackageItem.forEachContentItem(maxItems: Int, action: (ValidItem<FeedItem>) -> Unit) = forEachPackageItem(maxItems, action)
