package customfeed

import flipboard.service.Section
import qd.BoardInfo

/**
 * Progress of adding an RSS feed by URL.
 */
sealed class RssFeedState {
    data object Idle : RssFeedState()

    data object Loading : RssFeedState()

    data class Error(val message: String) : RssFeedState()

    data object Done : RssFeedState()

    val isLoading: Boolean
        get() = this == Loading

    val errorMessage: String?
        get() = (this as? Error)?.message
}

typealias AddRssFeedState = RssFeedState

/**
 * State of the add-filters page: loading, failed, or showing recommendations (Idle) or search
 * results, for the inclusion being edited.
 */
sealed class FilterState {
    abstract val inclusion: FilterInclusion

    val filterType: FilterType
        get() = inclusion

    data class Loading(override val inclusion: FilterInclusion) : FilterState()

    data class Error(val message: String, override val inclusion: FilterInclusion) : FilterState()

    /**
     * Search results for the inclusion are shown.
     */
    open class Loaded(override val inclusion: FilterInclusion) : FilterState()

    /**
     * No search runs; the recommended sources for the inclusion are shown.
     */
    class Idle(inclusion: FilterInclusion) : Loaded(inclusion)
}

/**
 * The sources one search provider found, by type.
 */
data class SourcesBundle(
    val source: app.feed.SourceKind,
    val topics: List<FeedSource> = emptyList(),
    val magazines: List<FeedSource> = emptyList(),
    val profiles: List<FeedSource> = emptyList(),
    val rssFeeds: List<FeedSource> = emptyList(),
) {
    val users: List<FeedSource>
        get() = profiles

    val boards: List<FeedSource>
        get() = magazines

    val sources: List<FeedSource>
        get() = rssFeeds
}

/**
 * A board being edited: the board as loaded, its section and its sources.
 */
data class ExistingBoardInfo(
    val boardInfo: BoardInfo,
    val section: Section,
    val sources: List<FeedSource>,
) {
    val board: BoardInfo
        get() = boardInfo

    val feedSources: List<FeedSource>
        get() = sources
}
