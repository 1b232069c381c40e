/*
 * Models a status row, which may embed other content, and picks its view type at construction. The
 * row's item is the embedded content when present, otherwise the status itself. The status
 * supplies the text, section links and optional number that the view holder shows.
 */
package app.ui.packages

import app.feed.ValidItem
import app.feed.SectionItem
import app.feed.StatusItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader

class StatusPackageItem(statusItem: StatusItem<FeedItem>, contentItem: ValidItem<FeedItem>?, size: ValidItem.DisplaySize, private val number: Int?, isInGroup: Boolean) :
    FeedItemRow<ValidItem<FeedItem>>(
        viewType = Companion.resolveViewType(size, contentItem),
        item = contentItem ?: statusItem,
        inGroup = isInGroup) {

    val statusFeedItem: StatusItem<FeedItem> = statusItem

    val contentWrapper: FeedItemSummary? = contentItem?.let { FeedItemSummary(it) }
    
    val text: String? = statusItem.text
    /**
     * A number of 3 gives the label "3."; null gives no label.
     */
    val numberLabel: String? = number?.run { "$number." }
    val sectionLinks: List<ValidSectionLink>? = statusItem.sectionLinks

    companion object {
        fun resolveViewType(size: ValidItem.DisplaySize, contentItem: ValidItem<FeedItem>?): ViewType {
            // The compose type needs the enableVenetiaNotes config and an embedded status whose
            // service is flipboard. With no content the safe call yields null, so it falls
            // through.
            if ((contentItem == null || contentItem is StatusItem<*>) && ConfigLoader.config.enableVenetiaNotes) {
                if ((contentItem as StatusItem<*>?)?.service == "flipboard") {
                    return SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_COMPOSE
                }
            }

            return when {
                contentItem is SectionItem<*> -> SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION
                else -> {
                    // Undefined size falls back to the adapter default; after that only Small gets
                    // the small type, and every other size gets the medium type.
                    val displaySize = if (size == ValidItem.DisplaySize.Undefined) {
                        SectionFeedAdapter.defaultItemSize
                    } else {
                        size
                    }

                    if (displaySize == ValidItem.DisplaySize.Small) {
                        SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
                    } else {
                        SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM
                    }
                }
            }
        }
    }
}
