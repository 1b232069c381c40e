package customfeed

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.TextStyle

// The custom feed pages name the shared views of CustomFeedViews.kt by these names.

@Composable
fun <T : FeedSource> FeedFieldEntryItem(source: T, modifier: Modifier, enabled: Boolean, onSourceClick: (T, Boolean) -> Unit) =
    source.Item(modifier, enabled, onSourceClick)

@Composable
fun CustomFeedSearchBar(text: String, onTextChanged: (String) -> Unit, onCleared: () -> Unit, modifier: Modifier = Modifier) =
    SearchBar(modifier, text, onTextChanged, onCleared)

@Composable
fun CustomFeedTextField(
    modifier: Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle,
    colors: TextFieldColors,
    placeholder: String?,
    focusRequester: FocusRequester,
    onFocusChanged: (FocusState) -> Unit,
    keyboardActions: KeyboardActions,
) = FeedFieldEntry(
    modifier = modifier,
    value = value,
    onValueChange = onValueChange,
    textStyle = textStyle,
    colors = colors,
    placeholder = placeholder,
    focusRequester = focusRequester,
    onFocusChange = onFocusChanged,
    keyboardActions = keyboardActions,
)

@Composable
fun AddRssFeedFooter(modifier: Modifier, state: RssFeedState, searchText: String, onAddRssFeed: (String) -> Unit) =
    AddRssEntryItem(modifier, state, searchText, onAddRssFeed)

@Composable
fun SourcesLoadingPlaceholder(sourceTypes: List<FeedSourceType>) = SourcesLoadingContent(feedSources = sourceTypes)

fun LazyListScope.sourceSection(
    title: String,
    sources: List<FeedSource>,
    selectable: Boolean,
    expanded: Boolean,
    collapsedItemCount: Int = 15,
    expandedItemCount: Int = 30,
    onToggleExpanded: (() -> Unit)?,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) = SourceFlowGrid(title, sources, selectable, expanded, collapsedItemCount, expandedItemCount, onToggleExpanded, emptyText, onSourceClick)

fun LazyListScope.magazineSection(
    title: String,
    sources: List<FeedSource>,
    selectable: Boolean,
    expanded: Boolean,
    collapsedItemCount: Int = 15,
    expandedItemCount: Int = 30,
    onToggleExpanded: (() -> Unit)?,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) = SourceFlowTwoColumnGrid(title, sources, selectable, expanded, collapsedItemCount, expandedItemCount, onToggleExpanded, emptyText, onSourceClick)

fun LazyListScope.filterSection(
    title: String?,
    filters: List<FilterSource>,
    editable: Boolean,
    expanded: Boolean,
    collapsedItemCount: Int = 10,
    onToggleExpanded: (() -> Unit)?,
    onFilterClick: (FilterSource, Boolean) -> Unit,
    onAddClick: (() -> Unit)? = null,
) = FilterFlowGrid(title, filters, editable, expanded, collapsedItemCount, onToggleExpanded, onFilterClick, onAddClick)
