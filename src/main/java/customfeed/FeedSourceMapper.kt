package customfeed

import com.flipboard.networking.flap.data.RecommendedFilterItem
import com.flipboard.networking.flap.data.SearchResultItem
import com.flipboard.networking.flap.response.SectionLink
import flipboard.service.Section
import model.RssFeedSource
import qd.BoardInfo
import qd.BoardQuery
import qd.BoardSource
import qd.FilterMatch
import qd.SourceKind

/**
 * Builds [FeedSource]s from the server's and the user's sections.
 */
object FeedSourceMapper {
    fun fromSearchItem(item: SearchResultItem): FeedSource = FeedSource(
        id = item.remoteid.orEmpty(),
        title = item.title.orEmpty(),
        imageUrl = item.imageURL,
        type = if (item.remoteid.isNullOrEmpty()) FeedSourceType.Unknown else FeedSourceType.fromFeedType(item.feedType),
        subtitle = item.description,
    )

    /**
     * Null for a section without a remote id or of a kind a custom feed cannot use.
     */
    fun fromSection(section: Section): FeedSource? {
        val remoteId = section.remoteId ?: return null
        val type = FeedSourceType.fromFeedType(section.feedType)
        if (type == FeedSourceType.Unknown) return null
        return FeedSource(remoteId, section.title.orEmpty(), section.imageUrl, type)
    }

    fun toFeedSource(source: BoardSource): FeedSource = FeedSource(
        id = source.remoteId,
        title = source.title.orEmpty(),
        imageUrl = source.imageURL,
        type = FeedSourceType.fromFeedType(source.feedType),
        subtitle = source.description,
        selected = true,
    )

    fun fromRssFeed(feed: RssFeedSource): FeedSource =
        FeedSource(feed.remoteId, feed.title, feed.imageUrl, FeedSourceType.RssFeed, feed.subtitle)
}

/**
 * The RSS feed a section link of the findOrAddRssFeed answer names; null without a remote id.
 */
fun SectionLink.toRssFeedSource(): RssFeedSource? {
    val id = remoteId ?: return null
    return RssFeedSource(id, title ?: id)
}

/**
 * Builds filters from recommendations.
 */
object BoardFilterMapper {
    fun fromRecommendedItem(item: RecommendedFilterItem, inclusion: FilterType, defaultType: FeedSourceType): FilterSource {
        val type = FeedSourceType.fromFeedType(item.feedType).takeIf { it != FeedSourceType.Unknown } ?: defaultType
        return FilterSource(item.remoteid.orEmpty(), item.title.orEmpty(), item.imageURL, type, inclusion)
    }
}

/**
 * Builds filters from sources, and reads the filters of an existing board.
 */
object FilterFactory {
    fun create(feedSource: FeedSource, filterType: FilterType): FilterSource =
        FilterSource(feedSource.id, feedSource.title, feedSource.imageUrl, feedSource.type, filterType, feedSource.subtitle)

    /**
     * The board's filter sections, each inclusive unless the board's query excludes its id.
     */
    fun filtersOf(boardInfo: BoardInfo): List<FilterSource> {
        val excludedIds = mutableSetOf<String>()
        fun collect(query: BoardQuery?) {
            when (query) {
                is BoardQuery.Condition -> if (query.match == FilterMatch.NONE) excludedIds.addAll(query.ids)
                is BoardQuery.Group -> query.queries.forEach { collect(it) }
                null -> {}
            }
        }
        collect(BoardQuery.fromJson(boardInfo.filter))
        return boardInfo.sources.filter { it.kind == SourceKind.filter }.map {
            val inclusion = if (excludedIds.contains(it.remoteId)) FilterType.Exclusive else FilterType.Inclusive
            create(FeedSourceMapper.toFeedSource(it), inclusion).apply { selected = true }
        }.sortedBy { it.name }
    }
}
