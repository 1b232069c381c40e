package app.feed

import com.flipboard.data.models.ValidSectionLink

/**
 * The data every feed view model shares; [FeedItemCore] holds it and [ValidItem] delegates to it.
 */
interface FeedItemProvider<T> {
    val id: String
    val positionInFeed: Int?
    val legacyItem: T
    val captionItem: StatusItem<T>?
    val isInGroup: Boolean
    val service: String?
    val dateCreated: Long?
    val contentQuality: String
    val displaySize: ValidItem.DisplaySize?
    val sourceDomain: String?
    val moreStoriesSectionLink: ValidSectionLink?
    val hasPaywall: Boolean
}
