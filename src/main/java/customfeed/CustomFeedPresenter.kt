/*
 * Renders a multi-page Compose editor for building a new custom feed or editing an existing one.
 * The pages are a landing page with title, sources and filters, pages to review and add sources,
 * and pages to review and add filters. The presenter gets an activity-scoped CustomFeedViewModel
 * and, when a Section is supplied, hands it to the view model before anything renders.
 * renderContent then collects the view model's flows and picks a page from viewModel.screen. Each
 * page is a private composable that takes plain values and callbacks, so feed data lives in the
 * view model and user actions flow back through it, while small UI-only flags such as section
 * expansion and the exit dialog are remembered locally. The companion builds the launching Intent
 * and rebuilds the presenter from it, carrying an optional section and a navigation origin string.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import avatars.FLAvatar
import app.ui.button.FLButtonDefaults
import buttons.FLIconButton
import buttons.FLSmallButton
import buttons.FLTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposePresenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.ui.core.R
import dialog.FLAlertDialog
import flipboard.service.Section
import extras.IntentExtras
import qd.BoardRanking as FeedRanking
import textfield.FLTextFieldDefaults
import theme.FLTheme
import typography.FLTextStyles
import java.util.Locale

/**
 * Built by createFromIntent; a non-null section puts the shared view model into editing that feed
 * before the first render, and a null section leaves it untouched for creating a new feed.
 */
class CustomFeedPresenter(
    internal val activity: ComponentActivity,
    section: Section?,
    navFrom: String,
) : ComposePresenter {
    /**
     * Scoped to the activity's ViewModelStore, so every presenter built for this activity gets the
     * same instance, and it outlives configuration changes; the delegate is lazy, and the init
     * block below is its first access.
     */
    private val viewModel: CustomFeedViewModel by activity.viewModels()
    /**
     * Exposes that same activity-scoped instance to code in the module without opening the private
     * delegate.
     */
    internal val viewModelState: CustomFeedViewModel get() = viewModel

    /**
     * Runs at construction, before renderContent reads any flow, so an edited feed's data reaches
     * the view model before the landing page first draws.
     */
    init {
        section?.let {
            viewModel.initializeFeedEditing(it)
        }
    }

    /**
     * The returned observer overrides none of the default no-op callbacks, so lifecycle events
     * trigger no work in this presenter.
     */
    override fun getLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    @Composable
    override fun renderContent() {
        // These four flows are collected above AnimatedContent because several pages share them;
        // for example, searchBarText and searchResults feed both the add-sources and add-filters
        // pages. Flows used by only one page are collected inside that page's branch, so they are
        // observed only while it is shown.
        val searchBarText by viewModel.searchBarText.collectAsState()
        val selectedSources by viewModel.selectedSourcesFlow.collectAsState()
        val searchResults by viewModel.searchResultsFlow.collectAsState()
        val selectedFilters by viewModel.selectedFilters.collectAsState()
        FLTheme {
            // Animates between pages as viewModel.screen changes. Values remembered inside a
            // branch, such as showExitDialog, belong to that page's content rather than to the
            // presenter.
            AnimatedContent(
                targetState = viewModel.screen,
                label = "customfeedPageAnimator",
            ) { targetState ->
                when (targetState) {
                    CustomFeedPage.Landing -> {
                        val context = LocalContext.current
                        val landingState by viewModel.landingState.collectAsState()
                        // Keyed on isSaved so the effect reruns when saving completes; the
                        // explicit == true comparison treats both false and null as not yet saved,
                        // and only a saved state closes the activity.
                        LaunchedEffect(landingState.isSaved) {
                            if (landingState.isSaved == true) {
                                activity.finish()
                            }
                        }
                        // Dialog visibility is UI-only state kept here rather than in the view
                        // model, so it starts hidden each time the landing content is created.
                        var showExitDialog by remember { mutableStateOf(false) }
                        // landingScreen takes a non-null author name, so a missing name becomes an
                        // empty string for the avatar and name row.
                        landingScreen(
                            landingState = landingState,
                            isSaving = landingState.isSaving,
                            title = viewModel.title,
                            authorName = viewModel.authorName ?: "",
                            authorAvatarUrl = viewModel.authorAvatarUrl,
                            ranking = viewModel.ranking,
                            sources = selectedSources,
                            filters = selectedFilters,
                            onNavigateToPage = viewModel::moveToPage,
                            onSourceClick = { feedSource -> viewModel.openSource(context, feedSource) },
                            onTitleChanged = viewModel::onTitleChanged,
                            onTitleDone = viewModel::saveTitle,
                            onSectionSelected = viewModel::setExpandedSection,
                            onBack = {
                                // Leave directly when editing an existing feed without changes
                                if (viewModel.isEditingFeed && !viewModel.hasLocalChanges) {
                                    activity.finish()
                                } else {
                                    // Every other case, a new feed or an edit with local changes,
                                    // asks the user before leaving instead of finishing.
                                    showExitDialog = true
                                }
                            },
                            onFinish = viewModel::saveChanges,
                        )
                        // The dialog is composed only while showExitDialog is true; both buttons
                        // hide it first, and exit then finishes the activity without calling any
                        // save method.
                        AnimatedVisibility(visible = showExitDialog) {
                            showLoseChangesOnExitDialog(
                                isEditing = viewModel.isEditingFeed,
                                onStay = { showExitDialog = false },
                                onExit = {
                                    showExitDialog = false
                                    activity.finish()
                                },
                            )
                        }
                    }
                    CustomFeedPage.ReviewSources -> {
                        // Toggles change the view model's selection immediately, one source at a
                        // time; Add jumps to the search page and back returns to the landing page.
                        reviewSourcesScreen(
                            sources = selectedSources,
                            onSourceToggled = { feedSource, selected ->
                                if (selected) {
                                    viewModel.addSource(feedSource)
                                } else {
                                    viewModel.removeSource(feedSource)
                                }
                            },
                            onAddClick = { viewModel.moveToPage(CustomFeedPage.AddSources) },
                            onBack = { viewModel.moveToPage(CustomFeedPage.Landing) },
                        )
                    }
                    CustomFeedPage.AddSources -> {
                        // Page-specific flows, observed only while the add-sources page is shown.
                        val addSourcesState by viewModel.addSourcesState.collectAsState()
                        val suggestedSources by viewModel.suggestedSources.collectAsState()
                        addSourcesScreen(
                            searchBarText = searchBarText,
                            addSourcesState = addSourcesState,
                            suggestedSources = suggestedSources,
                            searchResults = searchResults,
                            onSourceToggled = { feedSource, selected ->
                                if (selected) {
                                    viewModel.addSource(feedSource)
                                } else {
                                    viewModel.removeSource(feedSource)
                                }
                            },
                            onAddRssFeed = viewModel::addRssFeed,
                            onSearchBarCleared = viewModel::onSearchBarCleared,
                            onSearchBarTextChanged = viewModel::onSearchBarTextChanged,
                            onDone = {
                                viewModel.confirmSelectedSources()
                                viewModel.resetSearch()
                            },
                        )
                        // Keyed on Unit, so suggestions are requested once each time this page
                        // enters composition and not on every recomposition caused by typing in
                        // the search bar.
                        LaunchedEffect(Unit) {
                            viewModel.loadSourceSuggestions()
                        }
                    }
                    CustomFeedPage.ReviewFilters -> {
                        // Ranking choices and filter toggles reach the view model as they happen;
                        // onDone is saveFilters, which reviewFiltersScreen calls from Save, the
                        // close icon and system back alike.
                        reviewFiltersScreen(
                            filters = selectedFilters,
                            ranking = viewModel.ranking,
                            onRankingSelected = viewModel::onRankingSelected,
                            onFilterToggled = viewModel::onFilterToggled,
                            onAddFilter = viewModel::startAddingFilter,
                            onDone = viewModel::saveFilters,
                        )
                    }
                    CustomFeedPage.AddFilters -> {
                        val addFiltersState by viewModel.addFiltersState.collectAsState()
                        val filterSuggestions by viewModel.filterSuggestions.collectAsState()
                        // The search text and results are the same flows the add-sources page
                        // uses, so both pages drive one shared search; each page's done action
                        // calls resetSearch on the way out.
                        addFiltersScreen(
                            addFiltersState = addFiltersState,
                            filterSuggestionSources = filterSuggestions,
                            filterSearchSources = searchResults,
                            searchBarText = searchBarText,
                            onSourceSelected = { filterType, feedSource, selected ->
                                if (selected) {
                                    viewModel.addFilter(filterType, feedSource)
                                } else {
                                    viewModel.removeFilter(filterType, feedSource)
                                }
                            },
                            onSearchBarCleared = viewModel::onSearchBarCleared,
                            onSearchBarTextChanged = viewModel::onSearchBarTextChanged,
                            onDoneButtonClicked = {
                                viewModel.moveToPage(CustomFeedPage.ReviewFilters)
                                viewModel.resetSearch()
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Shared 64dp header with an optional leading icon, a title and a trailing text button. A null
     * onBack removes the icon entirely, and useBackIcon picks an arrow for back navigation or a
     * close icon otherwise. isLoading defaults to false, and it and actionEnabled are passed
     * straight to the action button.
     */
    @Composable
    private fun titleBar(
        title: String,
        isLoading: Boolean = false,
        actionText: String,
        actionEnabled: Boolean,
        useBackIcon: Boolean,
        onBack: (() -> Unit)?,
        onAction: () -> Unit,
    ) {
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                FLIconButton(
                    icon = if (useBackIcon) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                    onClick = onBack,
                    tint = colorResource(R.color.text_primary),
                )
            }
            // weight(1f) makes the title fill the space between icon and button, so the centering
            // is within that span rather than the full bar width; with no icon the span starts at
            // the bar's leading edge.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = FLTextStyles.Title.large,
            )
            FLTextButton(
                text = actionText,
                onClick = onAction,
                modifier = Modifier.padding(end = 16.dp),
                isLoading = isLoading,
                enabled = actionEnabled,
            )
        }
    }

    /**
     * Chooses between a filter count and an explanatory prompt; the count appears only when
     * filters exist and the block is enabled, and disabled input always shows the prompt in the
     * dim color.
     */
    @Composable
    private fun filtersCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        filters: List<FilterSource>,
    ) {
        // filters.size counts every filter passed in, including types the expanded view hides
        // through supportedFilterSourceTypes. For example, three filters with isEnabled true give
        // "3 filters set on your custom feed. Click here for more details."
        val summary = if (filters.isNotEmpty() && isEnabled) {
            "${filters.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }
        Text(
            text = summary,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = FLTextStyles.Body.small,
        )
    }

    /**
     * When enabled and non-empty, builds one paragraph naming up to three topics and counting
     * magazines and profiles; sources of other types, such as RSS feeds, are not described in the
     * text. Empty or disabled input shows the prompt instead.
     */
    @Composable
    private fun sourcesCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        sources: List<FeedSource>,
    ) {
        val summary = if (sources.isNotEmpty() && isEnabled) {
            // Each filtered list keeps the order of sources, so the first three topics in that
            // list are the ones named.
            val topics = sources.filter { it.type == FeedSourceType.Topic }
            val magazines = sources.filter { it.type == FeedSourceType.Magazine }
            val profiles = sources.filter { it.type == FeedSourceType.Profile }
            var text = ""
            if (topics.isNotEmpty()) {
                val topicCount = topics.size
                // Name at most three topics, the rest are only counted
                topics.take(3).forEachIndexed { index, topic ->
                    if (index == 2 && 3 == topicCount) {
                        text += "and "
                    }
                    text += "#" + topic.title
                    // A separator follows every named topic except the last topic overall. Two
                    // topics give "#A, #B", and with five topics the third name still gets ", ",
                    // producing "#A, #B, #C, and 2 other topics".
                    if (index < topicCount - 1) {
                        text += ", "
                    }
                }
                if (topics.size > 3) {
                    text += "and " + (topicCount - 3) + " other topics"
                }
                // Ends the topic part with a period when nothing follows, otherwise a comma; two
                // topics alone give "#A, #B. Click here for more details."
                text += if (profiles.isEmpty() && magazines.isEmpty()) ". " else ", "
            }
            if (magazines.isNotEmpty()) {
                text += if (magazines.size == 1) "1 magazine " else "${magazines.size} magazines "
                text += if (profiles.isNotEmpty()) ", " else ". "
            }
            if (profiles.isNotEmpty()) {
                // "as well as" joins profiles to whatever came before; a single profile with no
                // other sources gives "1 user profile. Click here for more details."
                if (magazines.isNotEmpty() || topics.isNotEmpty()) {
                    text += "as well as "
                }
                text += if (profiles.size == 1) "1 user profile. " else "${profiles.size} user profiles. "
            }
            // This concatenation is the value of the if-expression; the text variable itself never
            // receives the suffix.
            text + "Click here for more details."
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }
        Text(
            text = summary,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = FLTextStyles.Body.small,
        )
    }

    /**
     * Lays out the landing page top to bottom: a header with Finish, the title row, then either
     * the author row or a naming hint, and then the Sources and Filters blocks. Each block shows
     * an expanded list or a collapsed summary, depending on landingState.expandedSection. Blocks
     * unlock in order: sources need a title or existing sources, and filters need sources. Every
     * section tap clears focus first, so the title field's focus listener handles the edit before
     * the section changes.
     */
    @Composable
    private fun landingScreen(
        landingState: LandingUiState,
        isSaving: Boolean,
        title: String,
        authorName: String,
        authorAvatarUrl: String?,
        ranking: FeedRanking,
        sources: List<FeedSource>,
        filters: List<FilterSource>,
        onNavigateToPage: (CustomFeedPage) -> Unit,
        onSourceClick: (FeedSource) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleDone: () -> Unit,
        onSectionSelected: (LandingSection) -> Unit,
        onBack: () -> Unit,
        onFinish: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Finish is gated by landingState.isFinishEnabled, and its button shows its loading
            // state while isSaving is true.
            titleBar(
                title = "",
                isLoading = isSaving,
                actionText = "Finish",
                actionEnabled = landingState.isFinishEnabled,
                useBackIcon = true,
                onBack = onBack,
                onAction = onFinish,
            )
            // The focus requester lets the SET/EDIT button and the naming hint move focus into the
            // title field from code.
            val focusManager = LocalFocusManager.current
            val focusRequester = remember { FocusRequester() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shown value is uppercased with Locale.ROOT, so the casing does not vary with
                // the device language; onTitleChanged receives whatever text the field reports.
                CustomFeedTextField(
                    modifier = Modifier
                        .weight(1f)
                        .height(60.dp),
                    value = title.uppercase(Locale.ROOT),
                    onValueChange = onTitleChanged,
                    textStyle = FLTextStyles.Label.large,
                    colors = FLTextFieldDefaults.colorsPrimaryTextField,
                    placeholder = "Title",
                    focusRequester = focusRequester,
                    onFocusChanged = { focusState ->
                        if (focusState.hasFocus && landingState.expandedSection != LandingSection.EditTitle) {
                            // Gaining focus, for example by tapping the field, opens the title
                            // section; the check skips re-selecting it when the section is already
                            // open.
                            onSectionSelected(LandingSection.EditTitle)
                        }
                        if (title.isNotEmpty() && !focusState.hasFocus) {
                            // Losing focus with a non-empty title commits it and collapses back to
                            // the default section; an empty title loses focus without onTitleDone
                            // being called.
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Default)
                        }
                    },
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Default)
                        },
                        onNext = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Default)
                        },
                    ),
                )
                // SET shows while the title section is open or no title exists yet, so a brand-new
                // feed starts with SET. Pressing SET commits exactly like the keyboard Done
                // action, while EDIT opens the section and then focuses the field.
                val isTitleEditing = landingState.expandedSection == LandingSection.EditTitle || !landingState.hasTitle
                FLSmallButton(
                    text = if (isTitleEditing) "SET" else "EDIT",
                    onClick = {
                        if (isTitleEditing) {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Default)
                        } else {
                            onSectionSelected(LandingSection.EditTitle)
                            focusRequester.requestFocus()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    enabled = true,
                    colors = if (landingState.hasTitle) {
                        FLButtonDefaults.secondaryColors()
                    } else {
                        FLButtonDefaults.primaryColors()
                    },
                )
            }
            // With a title, the author avatar and name appear; without one, a hint is shown that
            // focuses the title field when tapped.
            if (landingState.hasTitle) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.width(16.dp))
                    FLAvatar(
                        size = 22.dp,
                        name = authorName,
                        imageUrl = authorAvatarUrl,
                        onClick = null,
                        borderColor = colorResource(R.color.border_stroke),
                    )
                    Spacer(Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = authorName,
                            color = colorResource(R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = FLTextStyles.Title.small,
                        )
                    }
                }
            } else {
                Text(
                    text = "Name your custom feed",
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable { focusRequester.requestFocus() },
                    color = colorResource(R.color.text_primary),
                    style = FLTextStyles.Body.large,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Example: a new feed with no title and no sources gets a dimmed, unclickable Sources
            // label, no SELECT button and the dimmed prompt summary, and setting a title activates
            // all of it. A feed that already has sources keeps this block active even while its
            // title is empty.
            val sourcesEnabled = landingState.hasTitle || landingState.hasSources
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Sources",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(enabled = sourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Sources)
                        },
                    color = colorResource(if (sourcesEnabled) R.color.text_primary else R.color.text_dim),
                    style = FLTextStyles.Label.large,
                )
                if (sourcesEnabled) {
                    FLSmallButton(
                        text = if (landingState.hasSources) "EDIT" else "SELECT",
                        onClick = {
                            if (landingState.hasSources) {
                                // With sources already chosen, EDIT opens the review page;
                                // otherwise SELECT goes straight to the search page.
                                onNavigateToPage(CustomFeedPage.ReviewSources)
                            } else {
                                onNavigateToPage(CustomFeedPage.AddSources)
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        enabled = true,
                        colors = if (!landingState.hasSources) {
                            FLButtonDefaults.primaryColors()
                        } else {
                            FLButtonDefaults.secondaryColors()
                        },
                    )
                }
            }
            // The expanded list needs the Sources section selected, a non-empty list and an
            // enabled block; in every other case the collapsed summary is drawn, which also covers
            // the empty and disabled texts.
            if (landingState.expandedSection == LandingSection.Sources && sources.isNotEmpty() && sourcesEnabled) {
                // weight(1f, fill = false) caps the list at the height left in the column without
                // forcing it to fill that height, so a short list stays compact and the Filters
                // block stays below it.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, fill = false)
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    // Groups appear in this fixed order, and each call adds nothing when no
                    // selected source has its type; types without a call here, such as domains,
                    // are not listed.
                    sourcesOfTypeSection(sources, FeedSourceType.Topic, true, onSourceClick)
                    sourcesOfTypeSection(sources, FeedSourceType.RssFeed, true, onSourceClick)
                    sourcesOfTypeSection(sources, FeedSourceType.Magazine, true, onSourceClick)
                    sourcesOfTypeSection(sources, FeedSourceType.Profile, true, onSourceClick)
                }
            } else {
                sourcesCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = sourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Sources)
                        },
                    isEnabled = sourcesEnabled,
                    sources = sources,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Filters unlock as soon as at least one source exists, regardless of the title.
            val filtersEnabled = landingState.hasSources
            Row {
                Text(
                    text = "Filters (optional)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1f)
                        .clickable(enabled = filtersEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Filters)
                        },
                    color = colorResource(if (filtersEnabled) R.color.text_primary else R.color.text_dim),
                    style = FLTextStyles.Label.large,
                )
                if (filtersEnabled) {
                    // ADD and EDIT both open the filter review page, where new filters are started
                    // from.
                    FLSmallButton(
                        text = if (filters.isEmpty()) "ADD" else "EDIT",
                        onClick = { onNavigateToPage(CustomFeedPage.ReviewFilters) },
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        colors = if (filters.isEmpty()) {
                            FLButtonDefaults.primaryColors()
                        } else {
                            FLButtonDefaults.secondaryColors()
                        },
                    )
                }
            }
            // Unlike the sources block, the expanded filters view appears even with no filters,
            // because the ranking item is always added.
            if (landingState.expandedSection == LandingSection.Filters && filtersEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    // Read-only ranking display; the ranking is changed on the filter review page
                    // through landingPageRankingOption.
                    item(key = "rankingSelectionItem") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                        ) {
                            Text(
                                text = "Sorting Option:",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                color = colorResource(R.color.text_primary),
                                style = FLTextStyles.Title.large,
                            )
                            Text(
                                text = getSortingTitle(ranking),
                                modifier = Modifier.padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
                                color = colorResource(R.color.text_primary),
                                style = FLTextStyles.Body.small,
                            )
                        }
                    }
                    // Only filter types contained in supportedFilterSourceTypes are listed; other
                    // filters stay in the list passed in and are still counted by the collapsed
                    // summary.
                    val includedFilters = filters.filter {
                        it.filterType == FilterType.Inclusive && supportedFilterSourceTypes.contains(it.type)
                    }
                    if (includedFilters.isNotEmpty()) {
                        // Passed with editable false and no expand toggle, so this is a display
                        // list; clicks are adapted to onSourceClick, which drops the selection
                        // flag and opens the filter's source.
                        filterSection(
                            title = "Show me content with:",
                            filters = includedFilters,
                            editable = false,
                            expanded = true,
                            collapsedItemCount = 0,
                            onToggleExpanded = null,
                            onFilterClick = { filterSource, _ -> onSourceClick(filterSource) },
                        )
                    }
                    val excludedFilters = filters.filter {
                        it.filterType == FilterType.Exclusive && supportedFilterSourceTypes.contains(it.type)
                    }
                    if (excludedFilters.isNotEmpty()) {
                        filterSection(
                            title = "Don't show me content with:",
                            filters = excludedFilters,
                            editable = false,
                            expanded = true,
                            collapsedItemCount = 0,
                            onToggleExpanded = null,
                            onFilterClick = { filterSource, _ -> onSourceClick(filterSource) },
                        )
                    }
                }
            } else {
                // Shown when the Filters section is not selected or filters are still locked;
                // tapping it selects the section only when filters are enabled.
                filtersCollapsedSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = filtersEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(LandingSection.Filters)
                        },
                    isEnabled = filtersEnabled,
                    filters = filters,
                )
            }
        }
        // System back takes the same path as the header arrow, so it can finish the activity
        // directly or raise the exit dialog.
        BackHandler {
            onBack()
        }
    }

    /**
     * Dropdown listing every FeedRanking entry with its title and description. expanded is local
     * UI state that the box's own callback flips on each tap of the anchor row. Picking an entry
     * closes the menu before reporting the choice, and dismissing the menu closes it without one.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun landingPageRankingOption(
        ranking: FeedRanking,
        onRankingSelected: (FeedRanking) -> Unit,
    ) {
        var expanded by remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        ) {
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                ) {
                    Text(
                        text = "Sorting Option:",
                        color = colorResource(R.color.text_primary),
                        style = FLTextStyles.Title.large,
                    )
                    Text(
                        text = getSortingTitle(ranking),
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .weight(1f),
                        color = colorResource(R.color.text_primary),
                        style = FLTextStyles.Body.small,
                    )
                }
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // entries yields the constants in declaration order, so a new ranking constant
                    // appears here on its own, but getSortingTitle and getSourcesSubtitle need a
                    // branch for it before the code compiles.
                    FeedRanking.entries.forEach { option ->
                        DropdownMenuItem(
                            onClick = {
                                expanded = false
                                onRankingSelected(option)
                            },
                            modifier = Modifier
                                .padding(horizontal = 8.dp, vertical = 8.dp)
                                .fillMaxWidth(),
                        ) {
                            Column {
                                Text(
                                    text = getSortingTitle(option),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colorResource(R.color.text_primary),
                                    style = FLTextStyles.Body.medium,
                                )
                                Text(
                                    text = getSourcesSubtitle(option),
                                    color = colorResource(R.color.text_primary),
                                    style = FLTextStyles.Body.small,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the sources present when the page opened, grouped by type in a fixed order, each
     * toggleable; groups with no entries are omitted. The close icon and system back return to
     * landing, and Add opens the search page.
     */
    @Composable
    private fun reviewSourcesScreen(
        sources: List<FeedSource>,
        onSourceToggled: (FeedSource, Boolean) -> Unit,
        onAddClick: () -> Unit,
        onBack: () -> Unit,
    ) {
        // Keep the list as it was on entry so deselected sources stay visible
        val initialSources = remember { mutableListOf<FeedSource>().apply { addAll(sources) } }
        Column(modifier = Modifier.fillMaxSize()) {
            titleBar(
                title = "Review Sources",
                isLoading = false,
                actionText = "Add",
                actionEnabled = true,
                useBackIcon = false,
                onBack = onBack,
                onAction = onAddClick,
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.surface_primary)),
                state = rememberLazyListState(),
            ) {
                // remember has no key, so later changes to sources never rebuild the snapshot
                // while this page stays composed; toggling changes only the view model, and each
                // row stays put so it can be switched back.
                val topics = initialSources.filter { it.type == FeedSourceType.Topic }
                if (topics.isNotEmpty()) {
                    sourceSection(
                        title = "Topics",
                        sources = topics,
                        selectable = true,
                        expanded = false,
                        onToggleExpanded = null,
                        onSourceClick = onSourceToggled,
                    )
                }
                val rssFeeds = initialSources.filter { it.type == FeedSourceType.RssFeed }
                if (rssFeeds.isNotEmpty()) {
                    sourceSection(
                        title = "RSS Feeds",
                        sources = rssFeeds,
                        selectable = true,
                        expanded = false,
                        onToggleExpanded = null,
                        onSourceClick = onSourceToggled,
                    )
                }
                val magazines = initialSources.filter { it.type == FeedSourceType.Magazine }
                if (magazines.isNotEmpty()) {
                    // Magazines use their own section composable, while the other types share
                    // sourceSection.
                    magazineSection(
                        title = "Magazines",
                        sources = magazines,
                        selectable = true,
                        expanded = false,
                        onToggleExpanded = null,
                        onSourceClick = onSourceToggled,
                    )
                }
                val profiles = initialSources.filter { it.type == FeedSourceType.Profile }
                if (profiles.isNotEmpty()) {
                    sourceSection(
                        title = "Profiles",
                        sources = profiles,
                        selectable = true,
                        expanded = false,
                        onToggleExpanded = null,
                        onSourceClick = onSourceToggled,
                    )
                }
            }
        }
        // System back returns to landing, matching the close icon.
        BackHandler {
            onBack()
        }
    }

    /**
     * Search page for sources: a search bar above a cross-faded body driven by addSourcesState.
     * Loading shows placeholders, Error shows its message, IdleState shows suggestions, and
     * EmptyState shows search results with every section plus an RSS footer. The back arrow, Done
     * and system back all call onDone, which in renderContent confirms the selection and resets
     * search.
     */
    @Composable
    private fun addSourcesScreen(
        searchBarText: String,
        addSourcesState: UiState,
        suggestedSources: List<FeedSource>,
        searchResults: List<FeedSource>,
        onSourceToggled: (FeedSource, Boolean) -> Unit,
        onAddRssFeed: (String) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            titleBar(
                title = "Customize your Feed",
                actionText = "Done",
                actionEnabled = true,
                useBackIcon = true,
                onBack = onDone,
                onAction = onDone,
            )
            CustomFeedSearchBar(
                text = searchBarText,
                onTextChanged = onSearchBarTextChanged,
                onCleared = onSearchBarCleared,
            )
            // The expansion flags are remembered inside the cross-faded content, so they belong to
            // the state being shown rather than to the whole page.
            Crossfade(
                targetState = addSourcesState,
                label = "customfeedCrossFadeAnimation",
            ) { uiState ->
                when (uiState) {
                    UiState.Loading -> {
                        selectSourcesLoadingContent()
                    }
                    is UiState.Error -> {
                        selectSourcesErrorContent("ERROR: " + uiState.message)
                    }
                    is UiState.ResultState -> {
                        // The ResultState subtype picks the list: IdleState gives suggestions and
                        // EmptyState gives search results. Any other ResultState gives an empty
                        // list, and since it is not EmptyState, no sections are added at all.
                        val sources = when (uiState) {
                            is UiState.IdleState -> suggestedSources
                            is UiState.EmptyState -> searchResults
                            else -> emptyList()
                        }
                        var topicsExpanded by remember { mutableStateOf(false) }
                        var rssFeedsExpanded by remember { mutableStateOf(false) }
                        var magazinesExpanded by remember { mutableStateOf(false) }
                        var profilesExpanded by remember { mutableStateOf(false) }
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                        ) {
                            // Search results show every section, even when empty
                            val isSearch = uiState is UiState.EmptyState
                            val topics = sources.filter { it.type == FeedSourceType.Topic }
                            if (isSearch || topics.isNotEmpty()) {
                                sourceSection(
                                    title = "Topics",
                                    sources = topics,
                                    selectable = true,
                                    expanded = topicsExpanded,
                                    onToggleExpanded = { topicsExpanded = !topicsExpanded },
                                    emptyText = "No topics in search results",
                                    onSourceClick = onSourceToggled,
                                )
                            }
                            val rssFeeds = sources.filter { it.type == FeedSourceType.RssFeed }
                            if (isSearch || rssFeeds.isNotEmpty()) {
                                // RSS feeds collapse to five items and pass no empty message,
                                // unlike the other sections.
                                sourceSection(
                                    title = "RSS Feeds",
                                    sources = rssFeeds,
                                    selectable = true,
                                    expanded = rssFeedsExpanded,
                                    collapsedItemCount = 5,
                                    onToggleExpanded = { rssFeedsExpanded = !rssFeedsExpanded },
                                    emptyText = null,
                                    onSourceClick = onSourceToggled,
                                )
                                // In search mode the footer sits under the RSS section and
                                // receives the current search text and the result state's value,
                                // so the typed text can be handed to onAddRssFeed.
                                if (isSearch) {
                                    item(key = "add_rss_feed_footer") {
                                        AddRssFeedFooter(
                                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                                            state = uiState.state.value,
                                            searchText = searchBarText,
                                            onAddRssFeed = onAddRssFeed,
                                        )
                                    }
                                }
                            }
                            val magazines = sources.filter { it.type == FeedSourceType.Magazine }
                            if (isSearch || magazines.isNotEmpty()) {
                                magazineSection(
                                    title = "Magazines",
                                    sources = magazines,
                                    selectable = true,
                                    expanded = magazinesExpanded,
                                    onToggleExpanded = { magazinesExpanded = !magazinesExpanded },
                                    emptyText = "No magazines in search results",
                                    onSourceClick = onSourceToggled,
                                )
                            }
                            val profiles = sources.filter { it.type == FeedSourceType.Profile }
                            if (isSearch || profiles.isNotEmpty()) {
                                sourceSection(
                                    title = "Profiles",
                                    sources = profiles,
                                    selectable = true,
                                    expanded = profilesExpanded,
                                    onToggleExpanded = { profilesExpanded = !profilesExpanded },
                                    emptyText = "No profiles in search results",
                                    onSourceClick = onSourceToggled,
                                )
                            }
                        }
                    }
                }
            }
        }
        // System back also confirms the selection, because it calls onDone like both header
        // actions.
        BackHandler {
            onDone()
        }
    }

    /**
     * Page for editing ranking and filters: the ranking dropdown, then inclusive and exclusive
     * filter sections built from a snapshot taken on entry. Both sections are always added even
     * when empty, which keeps their add actions available; each add passes its own FilterType to
     * onAddFilter. Save, the close icon and system back all call onDone.
     */
    @Composable
    private fun reviewFiltersScreen(
        filters: List<FilterSource>,
        ranking: FeedRanking,
        onRankingSelected: (FeedRanking) -> Unit,
        onFilterToggled: (FilterSource, Boolean) -> Unit,
        onAddFilter: (FilterType) -> Unit,
        onDone: () -> Unit,
    ) {
        // Keep the list as it was on entry so deselected filters stay visible
        val initialFilters = remember { mutableListOf<FilterSource>().apply { addAll(filters) } }
        // Expansion flags for the two sections are local and start collapsed each time the page's
        // content is created.
        var includedExpanded by remember { mutableStateOf(false) }
        var excludedExpanded by remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                titleBar(
                    title = "Edit Filters and Sorting",
                    actionText = "Save",
                    actionEnabled = true,
                    useBackIcon = false,
                    onBack = onDone,
                    onAction = onDone,
                )
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = rememberLazyListState(),
                ) {
                    item(key = "review_sorting_option") {
                        landingPageRankingOption(ranking, onRankingSelected)
                    }
                    // Filtered from the snapshot, so a filter toggled off keeps its row; types
                    // outside supportedFilterSourceTypes are hidden as on the landing page.
                    val includedFilters = initialFilters.filter {
                        it.filterType == FilterType.Inclusive && supportedFilterSourceTypes.contains(it.type)
                    }
                    filterSection(
                        title = "Show me content with:",
                        filters = includedFilters,
                        editable = true,
                        expanded = includedExpanded,
                        onToggleExpanded = { includedExpanded = !includedExpanded },
                        onFilterClick = onFilterToggled,
                        onAddClick = { onAddFilter(FilterType.Inclusive) },
                    )
                    val excludedFilters = initialFilters.filter {
                        it.filterType == FilterType.Exclusive && supportedFilterSourceTypes.contains(it.type)
                    }
                    filterSection(
                        title = "Don't show me content with:",
                        filters = excludedFilters,
                        editable = true,
                        expanded = excludedExpanded,
                        onToggleExpanded = { excludedExpanded = !excludedExpanded },
                        onFilterClick = onFilterToggled,
                        onAddClick = { onAddFilter(FilterType.Exclusive) },
                    )
                }
            }
        }
        BackHandler {
            onDone()
        }
    }

    /**
     * Search page for adding filters of one FilterType. The header names that kind, the search bar
     * drives the shared search state, and the body shows topic, website and profile sections from
     * suggestions or search results. Every selection is forwarded with addFiltersState.filterType,
     * so it carries the kind chosen on the review page. Close, Done and system back all leave
     * through onDoneButtonClicked.
     */
    @Composable
    fun addFiltersScreen(
        addFiltersState: FilterState,
        filterSuggestionSources: List<FeedSource>,
        filterSearchSources: List<FeedSource>,
        searchBarText: String,
        onSourceSelected: (FilterType, FeedSource, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit,
    ) {
        // The when covers both FilterType cases with no else branch, so a new case needs a title
        // here before the code compiles.
        val title = when (addFiltersState.filterType) {
            FilterType.Inclusive -> "Show me content with:"
            FilterType.Exclusive -> "Don't show me content with:"
        }
        Column(modifier = Modifier.fillMaxSize()) {
            titleBar(
                title = title,
                actionText = "Done",
                actionEnabled = true,
                useBackIcon = false,
                onBack = onDoneButtonClicked,
                onAction = onDoneButtonClicked,
            )
            CustomFeedSearchBar(
                text = searchBarText,
                onTextChanged = onSearchBarTextChanged,
                onCleared = onSearchBarCleared,
            )
            Crossfade(
                targetState = addFiltersState,
                label = "selectFilterTopicScreenAnimation",
            ) { uiState ->
                when (uiState) {
                    is FilterState.Loading -> {
                        addFiltersLoading()
                    }
                    is FilterState.Error -> {
                        selectSourcesErrorContent("ERROR: " + uiState.message)
                    }
                    is FilterState.Loaded -> {
                        // The Idle state shows suggestions; any other loaded state shows the
                        // search results.
                        val sources = if (addFiltersState is FilterState.Idle) {
                            filterSuggestionSources
                        } else {
                            filterSearchSources
                        }
                        var topicsExpanded by remember { mutableStateOf(false) }
                        var websitesExpanded by remember { mutableStateOf(false) }
                        var profilesExpanded by remember { mutableStateOf(false) }
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                        ) {
                            // All three sections are always added, each with its own empty
                            // message; sources of type Domain are listed under the Websites title.
                            sourceSection(
                                title = "Topics",
                                sources = sources.filter { it.type == FeedSourceType.Topic },
                                selectable = true,
                                expanded = topicsExpanded,
                                onToggleExpanded = { topicsExpanded = !topicsExpanded },
                                emptyText = "No topics in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filterType, feedSource, selected)
                                },
                            )
                            sourceSection(
                                title = "Websites",
                                sources = sources.filter { it.type == FeedSourceType.Domain },
                                selectable = true,
                                expanded = websitesExpanded,
                                onToggleExpanded = { websitesExpanded = !websitesExpanded },
                                emptyText = "No websites in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filterType, feedSource, selected)
                                },
                            )
                            sourceSection(
                                title = "Profiles",
                                sources = sources.filter { it.type == FeedSourceType.Profile },
                                selectable = true,
                                expanded = profilesExpanded,
                                onToggleExpanded = { profilesExpanded = !profilesExpanded },
                                emptyText = "No profiles in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filterType, feedSource, selected)
                                },
                            )
                        }
                    }
                }
            }
        }
        BackHandler {
            onDoneButtonClicked()
        }
    }

    /**
     * Adds one read-only group to a LazyListScope. It filters the sources to one type, titles the
     * group with a count and shows every item, for example four topics give "Topics (4)" with
     * expandedItemCount 4 and no expand toggle. Nothing is added when the type has no sources, and
     * clicks are adapted to a one-argument callback that drops the selection flag.
     */
    private fun LazyListScope.sourcesOfTypeSection(
        sources: List<FeedSource>,
        type: FeedSourceType,
        isExpanded: Boolean,
        onSourceClick: (FeedSource) -> Unit,
    ) {
        val sourcesOfType = sources.filter { it.type == type }
        val title = when (type) {
            FeedSourceType.Topic -> "Topics (" + sourcesOfType.size + ")"
            FeedSourceType.Magazine -> "Magazines (" + sourcesOfType.size + ")"
            FeedSourceType.Profile -> "Profiles (" + sourcesOfType.size + ")"
            // Domain, Source and Unknown get an empty title; the only caller, the landing page,
            // requests just topics, RSS feeds, magazines and profiles.
            FeedSourceType.Domain, FeedSourceType.Source, FeedSourceType.Unknown -> ""
            FeedSourceType.RssFeed -> "Rss Feeds (" + sourcesOfType.size + ")"
        }
        if (sourcesOfType.isNotEmpty()) {
            if (type == FeedSourceType.Magazine) {
                magazineSection(
                    title = title,
                    sources = sourcesOfType,
                    selectable = false,
                    expanded = isExpanded,
                    collapsedItemCount = 0,
                    expandedItemCount = sourcesOfType.size,
                    onToggleExpanded = null,
                    onSourceClick = { feedSource, _ -> onSourceClick(feedSource) },
                )
                // Returning here keeps magazines out of the generic sourceSection call below.
                return
            }
            sourceSection(
                title = title,
                sources = sourcesOfType,
                selectable = false,
                expanded = isExpanded,
                collapsedItemCount = 0,
                expandedItemCount = sourcesOfType.size,
                onToggleExpanded = null,
                onSourceClick = { feedSource, _ -> onSourceClick(feedSource) },
            )
        }
    }

    /**
     * Error text sits centered in a fixed 48dp row; both callers pass the message already prefixed
     * with "ERROR: ".
     */
    @Composable
    private fun selectSourcesErrorContent(message: String) {
        Text(
            text = message,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_primary),
            textAlign = TextAlign.Center,
            style = FLTextStyles.Title.large,
        )
    }

    @Composable
    private fun selectSourcesLoadingContent() {
        // Placeholder groups for topics, magazines and profiles while source suggestions or
        // results load.
        SourcesLoadingPlaceholder(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Magazine, FeedSourceType.Profile),
        )
    }

    @Composable
    private fun addFiltersLoading() {
        // Same placeholder with domains instead of magazines, matching the Websites section of the
        // add-filters page.
        SourcesLoadingPlaceholder(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Domain, FeedSourceType.Profile),
        )
    }

    /**
     * STAY is the confirm button and EXIT the dismiss button, and tapping outside the dialog also
     * stays. The message differs between editing an existing feed and creating a new one.
     */
    @Composable
    private fun showLoseChangesOnExitDialog(
        isEditing: Boolean,
        onStay: () -> Unit,
        onExit: () -> Unit,
    ) {
        FLAlertDialog(
            onDismissRequest = onStay,
            confirmButtonText = "STAY",
            onConfirm = onStay,
            dismissButtonText = "EXIT",
            onDismiss = onExit,
            title = { Text("Unsaved changes") },
            text = {
                Text(
                    if (isEditing) {
                        "You have unsaved changes to your custom feed, do you want to save before you exit?"
                    } else {
                        "Your new custom feed is not yet created, do you want to create it before you exit?"
                    },
                )
            },
        )
    }

    /**
     * Both helpers cover every FeedRanking constant with no else branch and read localized strings
     * from the activity's resources.
     */
    private fun getSourcesSubtitle(ranking: FeedRanking): String = when (ranking) {
        FeedRanking.personalized -> activity.getString(flipboard.core.R.string.custom_feeds_sort_option_personalized_description)
        FeedRanking.age -> activity.getString(flipboard.core.R.string.custom_feeds_sort_option_most_recent_description)
    }

    /**
     * Used both for the dropdown rows and for the landing page's read-only ranking item.
     */
    private fun getSortingTitle(ranking: FeedRanking): String = when (ranking) {
        FeedRanking.personalized -> activity.getString(flipboard.core.R.string.custom_feeds_sort_option_personalized_title)
        FeedRanking.age -> activity.getString(flipboard.core.R.string.custom_feeds_sort_option_most_recent_title)
    }

    /**
     * Entry points for other screens: the launchers build an Intent for the bridge activity, and
     * createFromIntent turns that Intent back into a presenter.
     */
    companion object {
        fun createFromIntent(
            activity: ComponentActivity,
            intent: Intent,
        ): CustomFeedPresenter {
            // A missing section means a new feed, and navFrom falls back to "unknown" when the
            // extra is absent.
            val section = IntentExtras.getSection(intent)
            val navFrom = IntentExtras.getNavFrom(intent) ?: "unknown"
            return CustomFeedPresenter(
                activity = activity,
                section = section,
                navFrom = navFrom,
            )
        }

        private fun buildIntent(
            context: Context,
            section: Section?,
            navFrom: String,
        ): Intent {
            // The extras written here are the ones createFromIntent reads back, so both sides must
            // use the same IntentExtras keys.
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeeds)
            IntentExtras.putSection(intent, section)
            IntentExtras.putNavFrom(intent, navFrom)
            return intent
        }

        fun launch(
            context: Context,
            navFrom: String,
        ) {
            // Passes a null section, so the presenter skips initializeFeedEditing and the page
            // starts on the new-feed path.
            context.startActivity(buildIntent(context, null, navFrom))
        }

        fun launchWithSection(
            context: Context,
            section: Section,
            navFrom: String,
        ) {
            // A non-null section makes the presenter load it into the view model for editing.
            context.startActivity(buildIntent(context, section, navFrom))
        }

        // Other screens open the builder under these names.
        fun createCustomFeed(context: Context, navFrom: String) = launch(context, navFrom)
        /**
         * open does the same as createCustomFeed; both start a new feed.
         */
        fun open(context: Context, navFrom: String) = launch(context, navFrom)
        /**
         * Editing goes through launchWithSection, so the section travels in the intent.
         */
        fun editCustomFeed(context: Context, section: Section, navFrom: String) = launchWithSection(context, section, navFrom)
    }
}
