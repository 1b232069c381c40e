/*
 * Intro package row built from a status item and never pinned. It copies the item's text and the
 * title and description of its author section link into fields for binding.
 */
package app.ui.packages

import app.feed.StatusItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class IntroRow(item: StatusItem<FeedItem>) :
        FeedItemRow<StatusItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {
    val title = item.text
    val linkTitle = item.authorSectionLink?.title
    val linkDescription = item.authorSectionLink?.description
    val sectionLink: ValidSectionLink? = item.authorSectionLink
}
