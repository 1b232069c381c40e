/*
 * Wraps a group item as a group header with its title and description.
 */
package app.ui.packages

import app.feed.GroupItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

class GroupHeaderItem(franchiseItem: GroupItem<FeedItem>) :
    BasePackageItem(ViewType.GROUP_HEADER, false, true, false) {
    val title = franchiseItem.title
    /**
     * Each run of line breaks becomes one space, so a, two newlines and b give "a b".
     */
    val description = franchiseItem.description?.replace(Regex("\\R+"), " ")
    private val link = franchiseItem.sectionLink
    val franchiseItem = franchiseItem
}
