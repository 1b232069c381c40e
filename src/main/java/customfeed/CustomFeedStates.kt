package customfeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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
 * State of the add-sources page: loading, failed, or showing suggestions or search results.
 */
sealed class AddSourcesUiState {
    /**
     * Progress of an RSS feed added from the search results.
     */
    val rssFeedState: MutableState<RssFeedState> = mutableStateOf(RssFeedState.Idle)

    data object Loading : AddSourcesUiState()

    data class Error(val message: String) : AddSourcesUiState()

    sealed class Loaded : AddSourcesUiState()

    data object Suggestions : Loaded()

    data object Search : Loaded()
}

/**
 * State of the add-filters page for the filter type being added.
 */
sealed class AddFiltersUiState {
    abstract val filterType: FilterType

    data class Loading(override val filterType: FilterType) : AddFiltersUiState()

    data class Error(val message: String, override val filterType: FilterType) : AddFiltersUiState()

    sealed class Loaded : AddFiltersUiState()

    data class Suggestions(override val filterType: FilterType) : Loaded()

    data class Search(override val filterType: FilterType) : Loaded()
}

/**
 * State of the filter search: idle, loading, failed or loaded, for the inclusion being edited.
 */
sealed class FilterState {
    abstract val inclusion: FilterInclusion

    data class Idle(override val inclusion: FilterInclusion) : FilterState()

    data class Loading(override val inclusion: FilterInclusion) : FilterState()

    data class Error(val message: String, override val inclusion: FilterInclusion) : FilterState()

    data class Loaded(override val inclusion: FilterInclusion) : FilterState()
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
