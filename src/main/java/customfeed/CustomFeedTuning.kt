package customfeed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import buttons.FLTextButton
import com.flipboard.ui.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import resource.Resource
import typography.FLTextStyles

/**
 * State of the screen that tunes a custom feed from one of its items.
 */
sealed class TuneCustomFeedState {
    data object Loading : TuneCustomFeedState()

    data class Error(val message: String) : TuneCustomFeedState()

    /**
     * The feed's filters are loaded; [suggestions] are the filters the item offers.
     */
    data class Loaded(val suggestions: List<FilterSource>) : TuneCustomFeedState()

    data object UpdatingFeed : TuneCustomFeedState()

    data object UpdateFeedComplete : TuneCustomFeedState()
}

/**
 * Loads the custom feed of a section and offers the item's topics, web site and author as filters
 * that keep such content out of the feed; saving sends the chosen filters with the board.
 */
class CustomFeedTuningViewModel(private val boardRepository: BoardRepository) : ViewModel() {
    private var existingBoard: ExistingBoardInfo? = null

    private val state = MutableStateFlow<TuneCustomFeedState>(TuneCustomFeedState.Loading)
    val uiState: StateFlow<TuneCustomFeedState> = state

    private val selectedFilters = MutableStateFlow<List<FeedFilter>>(emptyList())
    val filterSources: StateFlow<List<FeedFilter>> = selectedFilters

    fun load(item: FeedItem, section: Section) {
        val remoteId = section.remoteId ?: return
        viewModelScope.launch(Dispatchers.Main) {
            state.value = TuneCustomFeedState.Loading
            when (val result = boardRepository.getExistingBoard(remoteId)) {
                is Resource.Error -> state.value = TuneCustomFeedState.Error(result.message ?: "There was an issue loading your custom feed")
                is Resource.Success -> {
                    val boardInfo = result.value
                    val sources = boardInfo.sources.filter { it.kind == qd.SourceKind.source }.map { FeedSourceMapper.toFeedSource(it) }
                    existingBoard = ExistingBoardInfo(boardInfo, section, sources)
                    selectedFilters.value = FilterFactory.filtersOf(boardInfo)
                    state.value = TuneCustomFeedState.Loaded(suggestionsFor(item))
                }
            }
        }
    }

    /**
     * The item's topics, its web site and its author, each as a filter that excludes them.
     */
    private fun suggestionsFor(item: FeedItem): List<FilterSource> {
        val suggestions = mutableListOf<FilterSource>()
        item.sectionLinks.orEmpty().filter { it.feedType == "topic" && it.remoteid != null }.forEach {
            suggestions += FilterSource(it.remoteid, it.title.orEmpty(), null, FeedSourceType.Topic, FilterType.Exclusive)
        }
        item.sourceDomain?.let { domain ->
            suggestions += FilterSource(FeedSource.idFor(domain), domain, null, FeedSourceType.Domain, FilterType.Exclusive)
        }
        item.authorSectionLink?.takeIf { it.remoteid != null }?.let {
            suggestions += FilterSource(it.remoteid, it.title ?: item.authorDisplayName.orEmpty(), it.image?.smallURL ?: it.image?.image, FeedSourceType.Profile, FilterType.Exclusive)
        }
        return suggestions.distinct()
    }

    fun setFilterSelected(filter: FeedFilter, isSelected: Boolean) {
        val others = selectedFilters.value.filterNot { it == filter }
        selectedFilters.value = if (isSelected) (others + filter.apply { selected = true }).sortedBy { it.name } else others
    }

    /**
     * Sends the chosen filters with the board; title, description, ranking and sources stay.
     */
    fun onDoneClicked() {
        val board = existingBoard ?: return
        viewModelScope.launch(Dispatchers.Main) {
            state.value = TuneCustomFeedState.UpdatingFeed
            when (val result = boardRepository.updateExistingBoard(board, null, null, null, board.sources, selectedFilters.value)) {
                is Resource.Error -> state.value = TuneCustomFeedState.Error(result.message ?: "There was an issue updating your custom feed")
                is Resource.Success -> state.value = TuneCustomFeedState.UpdateFeedComplete
            }
        }
    }
}

/**
 * The tuning page: the item's suggested filters to toggle, with cancel and update actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TuneCustomFeedScreen(
    state: TuneCustomFeedState,
    selectedFilters: List<FeedFilter>,
    onFilterSelectionChanged: (FeedFilter, Boolean) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    updateFeed: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            FLTextButton(text = "Cancel", onClick = onCancel)
            Text(text = "Tune custom feed", color = colorResource(R.color.text_primary), style = FLTextStyles.Title.large)
            FLTextButton(
                text = "Update",
                onClick = updateFeed,
                isLoading = state == TuneCustomFeedState.UpdatingFeed,
                enabled = state is TuneCustomFeedState.Loaded,
            )
        }
        when (state) {
            TuneCustomFeedState.Loading, TuneCustomFeedState.UpdatingFeed, TuneCustomFeedState.UpdateFeedComplete -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is TuneCustomFeedState.Error -> {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(text = state.message, color = colorResource(R.color.text_primary), style = FLTextStyles.Body.small)
                    FLTextButton(text = "Retry", onClick = onRetry)
                }
            }
            is TuneCustomFeedState.Loaded -> {
                Text(
                    text = "Don't show me content with:",
                    modifier = Modifier.padding(16.dp),
                    color = colorResource(R.color.text_primary),
                    style = FLTextStyles.Title.medium,
                )
                FlowRow(modifier = Modifier.padding(horizontal = 16.dp)) {
                    state.suggestions.forEach { suggestion ->
                        suggestion.selected = selectedFilters.contains(suggestion)
                        FeedFieldEntryItem(suggestion, Modifier.padding(4.dp), true, onFilterSelectionChanged)
                    }
                }
            }
        }
    }
}
