/*
 * Compose building blocks for a feed-customization screen: lazy-list sections that show filters
 * and sources under sticky headers, shimmering placeholders for the loading state, an inline form
 * for adding an RSS feed, and several text inputs and a two-tab switch. Data comes in as lists and
 * flags, and user actions go back out through callbacks. The caller owns the expanded flags, the
 * text values and the selection. The only remembered local state is the random placeholder widths,
 * the RSS form's edit mode and URL text, and a focus requester. Every placeholder shape paints
 * itself with the animated brush from rememberLoadingTransition.
 */
package customfeed

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import components.ActionButton
import app.ui.button.FLButtonDefaults as ButtonStyles
import app.ui.button.IconButton

import java.util.Locale

import kotlin.random.Random

import flipboard.core.R

import modifiers.listItemStyle
import textfield.FLTextFieldDefaults as CustomTextFieldDefaults
import typography.FLTextStyles as TextStyles

/**
 * Holds no state of its own, so the caller must flip expanded inside onExpandClicked for the
 * chevron to turn.
 */
@Composable
fun ShowMoreExpandableButton(expanded: Boolean, onExpandClicked: () -> Unit) {
    // When expanded changes, rotation animates over 250 ms between -90 and 90 degrees, which is a
    // half turn in either direction.
    val transition = updateTransition(expanded, label = "Show more transition")
    val rotation by transition.animateFloat(
        transitionSpec = { tween(250) },
        label = "Show more animation"
    ) { if (it) 90f else -90f }

    IconButton(
        drawable = R.drawable.ic_chevron,
        onClick = onExpandClicked,
        modifier = Modifier
            .rotate(rotation)
            .size(24.dp)
    )
}

/**
 * Draws placeholder sections in a fixed order (Topic, Domain, Magazine, Profile), whatever the
 * order of feedSources. Only membership is checked, so duplicates change nothing. The profile loop
 * indexes widths built from shownSourceCount, so shownCount must not exceed shownSourceCount.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesLoadingContent(
    shownSourceCount: Int = 15,
    itemWidthRange: IntRange = IntRange(50, 100),
    expandedShownSourceCount: Int = 15,
    shownCount: Int = 15,
    feedSources: List<FeedSourceType> = listOf(
        FeedSourceType.Topic,
        FeedSourceType.Domain,
        FeedSourceType.Magazine,
        FeedSourceType.Profile
    )
) {
    // Widths are drawn once, because remember has no keys, so later changes to shownSourceCount or
    // itemWidthRange are not picked up. IntRange.random includes both ends, so the default range
    // yields widths from 50 to 100 dp inclusive, for example 73, 50, 98.
    val suggestedSizes by remember { mutableStateOf(List(shownSourceCount) { itemWidthRange.random() }) }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        // Each heading and its placeholders appear only when that type is present, so an empty
        // feedSources gives an empty column.
        if (feedSources.contains(FeedSourceType.Topic)) {
            Text(
                text = "Topics",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 4.dp
                    ),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            // FlowRow wraps to a new line once the next item does not fit; each item takes its
            // random width plus 8 dp of padding.
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (i in 0 until shownSourceCount) {
                    // Topics and websites read the same widths, so both sections show placeholders
                    // of identical widths.
                    TopicLoadingItem(suggestedSizes[i].dp)
                }
            }
        }
        if (feedSources.contains(FeedSourceType.Domain)) {
            Text(
                text = "Websites",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 4.dp
                    ),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (i in 0 until shownSourceCount) {
                    // Same widths as the topic row above, but each domain box also clips its
                    // corners to 8 dp.
                    DomainLoadingItem(suggestedSizes[i].dp)
                }
            }
        }
        if (feedSources.contains(FeedSourceType.Magazine)) {
            Text(
                text = "Magazines",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 4.dp
                    ),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            // Two magazine placeholders per row
            val rowCount = expandedShownSourceCount / 2
            // With the default of 15, integer division gives 7 rows, or 14 magazine boxes, so an
            // odd count drops one. The count comes from expandedShownSourceCount, not
            // shownSourceCount.
            Box(Modifier.padding(16.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    for (i in 0 until rowCount) {
                        Row(Modifier.fillMaxWidth()) {
                            // Each box takes weight 1f in the RowScope, so the two split the row
                            // width evenly.
                            MagazineLoadingItem()
                            MagazineLoadingItem()
                        }
                    }
                }
            }
        }
        if (feedSources.contains(FeedSourceType.Profile)) {
            Text(
                text = "Profiles",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 4.dp
                    ),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                // Profile boxes reuse the first shownCount entries of the same width list.
                for (i in 0 until shownCount) {
                    ProfileLoadingItem(suggestedSizes[i].dp)
                }
            }
        }
    }
}

/**
 * A 32 dp tall bar of the given width with square corners. Its shimmer sweeps to 2000 px instead
 * of the default 1000, so the band travels twice as far in the same 1000 ms cycle.
 */
@Composable
fun TopicLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .background(brush = rememberLoadingTransition(targetValue = 2000f))
    )
}

/**
 * Adds two lazy items: a sticky header, then one item holding every visible filter in a single
 * FlowRow, so the whole grid scrolls and recomposes as one item.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.FilterFlowGrid(
    headerText: String?, // displays as topics, domains, etc
    feedFilters: List<FeedFilter>, // Is full list of filters
    areFiltersSelectable: Boolean,
    expanded: Boolean,
    shownFilterCount: Int = 10,
    onExpandClicked: (() -> Unit)?,
    onFilterClick: (FeedFilter, Boolean) -> Unit,
    onAddFilterClick: (() -> Unit)? = null
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null header the row stays empty, and the expand button is skipped too, even
            // when onExpandClicked is given, because the button sits inside this let.
            headerText?.let { text ->
                Text(
                    text = text,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    style = TextStyles.Title.medium
                )
                if (onExpandClicked != null) {
                    ShowMoreExpandableButton(expanded = expanded, onExpandClicked = onExpandClicked)
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
    }

    // With 25 filters and shownFilterCount 10, the collapsed state shows the first 10 and the
    // expanded state shows all 25. There is no upper cap here, unlike SourceFlowGrid.
    val filters = if (expanded) feedFilters else feedFilters.take(shownFilterCount)
    // The key is the list's content hash, so any change in the shown filters produces a new key
    // and a fresh item. An empty list has nothing to hash, so it gets a random prefixed string,
    // which changes every time this scope function runs.
    item(key = if (filters.isEmpty()) "filterSources-" + Random.nextInt() else filters.hashCode()) {
        FlowRow(modifier = Modifier.padding(16.dp)) {
            // The add button comes before the filters, so it stays first in the flow and still
            // appears when there are no filters.
            if (onAddFilterClick != null) {
                DashRectActionButton(
                    actionIcon = Icons.Filled.Add,
                    actionName = stringResource(R.string.add_button),
                    modifier = Modifier.padding(4.dp),
                    onClick = onAddFilterClick
                )
            }
            // The selectable flag and the click callback pass through unchanged; the 4 dp padding
            // spaces the entries apart.
            filters.forEach {
                FeedFieldEntryItem(it, Modifier.padding(4.dp), areFiltersSelectable, onFilterClick)
            }
        }
    }
}

/** FEED FILTER ITEM END **/

/**
 * Animate a loading effect for image blocks.
 * @param isLoadingProgress Boolean, when false a transparent brush is returned
 * @param targetValue end value of the animated gradient offset
 */
@Composable
fun rememberLoadingTransition(
    isLoadingProgress: Boolean = true,
    targetValue: Float = 1000f,
): Brush {
    // Only the loading branch starts an infinite transition. The other branch returns a gradient
    // between two transparent colors with a zero-length axis, so a background painted with it
    // shows nothing.
    return if (isLoadingProgress) {
        val colors =
            listOf(
                Color.White.copy(alpha = 0.6f),
                Color.White.copy(alpha = 0.2f),
                Color.White.copy(alpha = 0.6f),
            )
        // translate runs from 0 to targetValue over 1000 ms, then reverses back to 0, forever.
        // With targetValue 2000 the end point swings out to (2000, 2000) px and back.
        val transition = rememberInfiniteTransition(label = "rememberLoadingTransition")
        val translate =
            transition.animateFloat(
                initialValue = 0f,
                targetValue = targetValue,
                animationSpec =
                infiniteRepeatable(
                    animation = tween(1000),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "loadingAnimation",
            )
        // The gradient runs diagonally from the top-left origin to (t, t) in pixels, at 0.6 alpha
        // at both ends and 0.2 in the middle. Beyond the end point the last color extends (the
        // default clamp tile mode). At t = 200 the dim band is centered near (100, 100), and it
        // moves down-right as t grows.
        Brush.linearGradient(
            colors,
            start = Offset.Zero,
            end = Offset(translate.value, translate.value)
        )
    } else {
        Brush.linearGradient(
            listOf(Color.Transparent, Color.Transparent),
            start = Offset.Zero,
            end = Offset.Zero
        )
    }
}

/**
 * Like FilterFlowGrid, but both states are capped, the whole header row toggles expansion, and an
 * empty list can show a message.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.SourceFlowGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    areSourcesSelectable: Boolean,
    expanded: Boolean,
    shownSourceCount: Int = 15, // shown more button should limit to 15
    expandedShownSourceCount: Int = 30,
    onExpandClicked: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClicked != null) { onExpandClicked?.invoke() }
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            // The 32 dp spacer equals the 24 dp button plus its 8 dp spacer, so the header text
            // ends at the same place with or without the button.
            if (onExpandClicked != null) {
                ShowMoreExpandableButton(expanded = expanded, onExpandClicked = onExpandClicked)
                Spacer(Modifier.width(8.dp))
            } else {
                Spacer(Modifier.width(32.dp))
            }
        }
    }

    // With 40 sources the collapsed state shows 15 and the expanded state 30; the remaining 10
    // never appear here. With 9 sources, both states show all 9.
    val filteredSource =
        if (expanded) feedSources.take(expandedShownSourceCount) else feedSources.take(
            shownSourceCount
        )
    // Same key scheme as the filter grid: a content hash, or a random string when the list is
    // empty.
    item(key = if (filteredSource.isEmpty()) "sources-" + Random.nextInt() else filteredSource.hashCode()) {
        if (filteredSource.isNotEmpty()) {
            FlowRow(modifier = Modifier.padding(16.dp)) {
                filteredSource.forEach {
                    FeedFieldEntryItem(it, Modifier.padding(4.dp), areSourcesSelectable, onSourceClick)
                }
            }
        } else if (!emptyStateDisplayMessage.isNullOrEmpty()) {
            Text(
                text = emptyStateDisplayMessage,
                modifier =
                Modifier
                    .height(64.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.small
            )
        }
    }
}

/**
 * Shares the header, limits, key scheme and empty-state message of SourceFlowGrid, but lays the
 * sources out in two fixed columns instead of a flow.
 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.SourceFlowTwoColumnGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    areSourcesSelectable: Boolean,
    expanded: Boolean,
    shownSourceCount: Int = 15, // shown more button should limit to 15
    expandedShownSourceCount: Int = 30,
    onExpandClicked: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClicked != null) { onExpandClicked?.invoke() }
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.medium
            )
            if (onExpandClicked != null) {
                ShowMoreExpandableButton(expanded = expanded, onExpandClicked = onExpandClicked)
                Spacer(Modifier.width(8.dp))
            } else {
                Spacer(Modifier.width(32.dp))
            }
        }
    }

    val filteredSource =
        if (expanded) feedSources.take(expandedShownSourceCount) else feedSources.take(
            shownSourceCount
        )
    item(key = if (filteredSource.isEmpty()) "sources-" + Random.nextInt() else filteredSource.hashCode()) {
        if (filteredSource.isNotEmpty()) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)) {
                // Five sources become [a, b], [c, d], [e]. partialWindows keeps the last lone
                // source, which would otherwise be dropped.
                val pairs = filteredSource.windowed(2, 2, partialWindows = true)
                pairs.forEach { pair ->
                    Row(Modifier.fillMaxWidth()) {
                        FeedFieldEntryItem(
                            pair[0],
                            Modifier
                                .weight(1f)
                                .padding(4.dp),
                            areSourcesSelectable,
                            onSourceClick
                        )
                        if (pair.size == 2) {
                            FeedFieldEntryItem(
                                pair[1],
                                Modifier
                                    .weight(1f)
                                    .padding(4.dp),
                                areSourcesSelectable,
                                onSourceClick
                            )
                        } else {
                            // The weighted spacer fills the empty second column, so a lone last
                            // entry keeps half the width instead of stretching across the row.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        } else if (!emptyStateDisplayMessage.isNullOrEmpty()) {
            Text(
                text = emptyStateDisplayMessage,
                modifier =
                Modifier
                    .height(64.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.small
            )
        }
    }
}

/**
 * Switches between a tappable prompt row and an edit form using local isEditing. Submitting hands
 * the current text to onAddSubmitted. Loading and error come back through addRssFeedState, and
 * submitting does not leave edit mode by itself.
 */
@Composable
fun AddRssEntryItem(
    modifier: Modifier = Modifier,
    addRssFeedState: AddRssFeedState,
    initialUrlEntry: String,
    onAddSubmitted: (String) -> Unit,
) {
    // Keyless remember reads initialUrlEntry only on first composition, so later values are
    // ignored. Typed text survives Cancel and reopening for as long as this composable stays
    // composed.
    var urlEntry by remember { mutableStateOf(initialUrlEntry) }
    var isEditing by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = colorResource(com.flipboard.ui.core.R.color.surface_tertiary),
        elevation = 4.dp,
    ) {
        if (isEditing) {
            Column(modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                Text(
                    text = "Enter the full url for the RSS feed to add.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    style = TextStyles.Body.small
                )
                // The IME Done and Next actions both submit the current text, the same as the ADD
                // FEED button.
                TextField(
                    value = urlEntry,
                    onValueChange = { urlEntry = it },
                    modifier = Modifier
                        .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .focusRequester(focusRequester),
                    textStyle = TextStyles.Body.medium,
                    placeholder = { CustomFeedComposables.rssLinkFieldLambda() },
                    keyboardActions = KeyboardActions(
                        onDone = { onAddSubmitted(urlEntry) },
                        onNext = { onAddSubmitted(urlEntry) }
                    ),
                    singleLine = true,
                    maxLines = 1,
                    colors = CustomTextFieldDefaults.secondaryColors(),
                )
                // The error line appears only while the state carries a non-null message.
                addRssFeedState.errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        color = colorResource(R.color.brand_red),
                        style = TextStyles.Body.small
                    )
                }
                // Three children of weight 1f: each button gets a third of the width, and the
                // empty spacer takes the middle third.
                Row(Modifier.fillMaxWidth()) {
                    // Cancel only leaves edit mode; it neither clears urlEntry nor notifies the
                    // caller.
                    ActionButton(
                        "CANCEL",
                        MaterialTheme.typography.button,
                        { isEditing = false },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        false,
                        colors = ButtonStyles.secondaryColors(),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                    Spacer(
                        Modifier
                            .height(44.dp)
                            .weight(1f)
                    )
                    ActionButton(
                        "ADD FEED",
                        MaterialTheme.typography.button,
                        { onAddSubmitted(urlEntry) },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        addRssFeedState.isLoading,
                        loadingSize = 16.dp,
                        colors = ButtonStyles.secondaryColors(),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                }
            }
            // The effect lives inside the editing branch, so it leaves composition when editing
            // ends and restarts on the next tap, requesting focus each time the form opens.
            // Effects run after composition is applied, so the focusRequester modifier is attached
            // by then.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        } else {
            // A tap anywhere on the prompt row opens the form.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .listItemStyle()
                    .clickable { isEditing = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Not seeing the RSS feed you want? Tap here to add one.",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .align(Alignment.CenterVertically),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    textAlign = TextAlign.Start,
                    style = TextStyles.Body.medium
                )
            }
        }
    }
}

/** Composable rect with dashed border **/
@Composable
fun DashRectActionButton(
    actionIcon: ImageVector,
    actionName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The color is read here because colorResource is composable and cannot be called inside the
    // drawBehind lambda.
    val color = colorResource(R.color.brand_red)
    Box(
        modifier =
        modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = onClick
            )
            .drawBehind {
                // With no size or corner radius given, the rectangle covers the whole box with
                // square corners. Stroke width and dash lengths are raw pixels (6 px wide, 16 px
                // on, 8 px off), not dp, so the border looks thinner on denser screens.
                drawRoundRect(
                    color = color,
                    style =
                    Stroke(
                        width = 6f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 8f))
                    )
                )
            }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = actionIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            )
            // Locale.ROOT keeps the uppercase result the same on every device locale.
            Text(
                text = actionName.uppercase(Locale.ROOT),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                maxLines = 1,
                style = TextStyles.Title.small
            )
        }
    }
}

@Composable
fun DomainLoadingItem(width: Dp) {
    // Uses the default 1000 px sweep. Clipping before background confines the shimmer to the
    // rounded 8 dp shape.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .background(brush = rememberLoadingTransition())
    )
}

/**
 * Wraps TextField with an optional placeholder and error line. The text is fully controlled by the
 * caller through value and onValueChange.
 */
@Composable
fun FeedFieldEntry(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Body.small,
    colors: TextFieldColors = CustomTextFieldDefaults.defaultColors(),
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChange: (FocusState) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    Column(modifier) {
        TextField(
            modifier = modifier
                .onFocusChanged(onFocusChange)
                .focusRequester(focusRequester),
            value = value,
            enabled = enabled,
            singleLine = singleLine,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            placeholder = { placeholder?.let { Text(text = it, style = textStyle) } },
            onValueChange = onValueChange,
            colors = colors,
            maxLines = maxLines,
            textStyle = textStyle,
        )

        // The error line needs both the flag and a non-null message; either alone shows nothing.
        if (isError && errorMessage != null) {
            Text(
                modifier = Modifier.padding(8.dp),
                text = errorMessage,
                style = MaterialTheme.typography.caption,
                color = colorResource(R.color.brand_red)
            )
        }
    }
}

/**
 * checked maps to tab index 1 (Recommended) and unchecked to index 0 (Following).
 */
@Composable
fun FollowingOrRecommendedTextSwitch(
    checked: Boolean,
    onCheckedChange: () -> Unit = {},
) {
    val labels = listOf("Following", "Recommended")
    val selectedIndex = if (checked) 1 else 0
    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier
            .width(300.dp)
            .height(48.dp),
        backgroundColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary),
        contentColor = colorResource(id = R.color.brand_red),
    ) {
        labels.forEachIndexed { index, label ->
            Tab(
                selected = selectedIndex == index,
                onClick = { if (selectedIndex != index) onCheckedChange() },
                modifier = Modifier,
                text = {
                    Text(
                        text = label.uppercase(Locale.ROOT),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                        style = TextStyles.Label.large
                    )
                }
            )
        }
    }
}

/**
 * The RowScope receiver is what allows weight. Each box is 96 dp tall with a 500 px sweep, half
 * the default, and has no clip.
 */
@Composable
fun RowScope.MagazineLoadingItem() {
    Box(
        modifier =
        Modifier
            .padding(4.dp)
            .height(96.dp)
            .weight(1f)
            .background(brush = rememberLoadingTransition(targetValue = 500f))
    )
}

/**
 * A 36 dp corner radius exceeds half the 32 dp height, so the corners are capped and the ends
 * become fully round.
 */
@Composable
fun ProfileLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(36.dp))
            .background(brush = rememberLoadingTransition())
    )
}

/**
 * A controlled search field: text comes from the caller, each edit goes to onValueChanged, and the
 * clear icon calls onClearClicked. The only thing it manages itself is focus.
 */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    searchBarText: String,
    onValueChanged: (String) -> Unit,
    onClearClicked: () -> Unit,
) {
    // Captured during composition so the key handler and the IME action can clear focus later.
    val focusManager = LocalFocusManager.current
    TextField(
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                // Enter clears the focus so the keyboard is dismissed
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The handler does not check the key action, so both the press and the release
                    // of Enter are consumed. Any other key returns false and passes on.
                    focusManager.clearFocus()
                    true
                } else {
                    false
                }
            },
        singleLine = true,
        value = searchBarText,
        onValueChange = onValueChanged,
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = {
                focusManager.clearFocus()
            }
        ),
        placeholder = { CustomFeedComposables.addMoreSearchTitleTextFieldLambda() },
        leadingIcon = { CustomFeedComposables.searchTitleIconLambda() },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // Wrapped in AnimatedVisibility, so the clear icon fades in and out with the text
                // rather than occupying the slot when the field is empty.
                IconButton(
                    onClick = { onClearClicked() },
                    imageVector = Icons.Filled.Close,
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary)
                )
            }
        },
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(com.flipboard.ui.core.R.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        )
    )
}
