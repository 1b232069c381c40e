package app.feed

import com.flipboard.data.models.ValidSectionLink

/**
 * Shared data behind every ValidItem; nullable fields such as positionInFeed, dateCreated and
 * displaySize may be absent.
 */
class FeedItemCore<T>(
    override val id: String,
    override val positionInFeed: Int?,
    override val legacyItem: T,
    override val captionItem: StatusItem<T>?,
    override val isInGroup: Boolean,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: ValidItem.DisplaySize?,
    override val sourceDomain: String?,
    override val moreStoriesSectionLink: ValidSectionLink?,
    override val hasPaywall: Boolean
) : FeedItemProvider<T> {

}
