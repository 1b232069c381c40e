/*
 * Builds the Compose screen where the user picks a magazine to flip an item into: a close bar, a
 * caption row, and a searchable, sortable magazine list. SelectMagazinesScreen keeps only the
 * current search text. The magazines, the sort type and the caption arrive as parameters, and
 * selections, sort changes, caption taps and closing go back through callbacks. Typed text moves
 * from SearchBar up through MagazineList to SelectMagazinesScreen, which forwards it to
 * onUpdateMagazineQuery and stores it so MagazineList can choose between the create-magazine row
 * and the no-results item. The list is drawn exactly as given, so any filtering or ordering must
 * already be reflected in allMagazines.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Magazine
import com.flipboard.ui.core.R as CoreR
import flipboard.core.R
import kotlinx.coroutines.launch
import app.mentions.TextWithMentions
import app.ui.button.DrawableIconButton
import app.ui.button.IconButton
import app.ui.images.AsyncImageGif
import app.ui.images.UserAvatar
import app.feed.MentionsString
import timeformat.formatDate
import timeformat.toDate
import ui.textview.FontFamilies.HeadingTextStyles
import ui.textview.FontFamilies.ButtonTextStyles
import ui.textview.FontFamilies.CopyrightTextStyles

/**
 * Shared by the thumbnail and the new-magazine box, so their border, background and clip shapes
 * all use the same rounding.
 */
private val cornerRadius = 8.dp


/**
 * Screen that shows the user's magazines and allows them to select one to flip into.
 *
 * @param currentMagazineSortType The current sort type to use.
 * @param allMagazines The list of magazines to show.
 * @param userName The current user's name.
 * @param userAvatarUrl The current user's avatar url, if any.
 * @param mentionsString The caption, which may contain mentions.
 * @param onUpdateMagazineQuery Callback for when the search query text is changed.
 * @param onUpdateMagazineSortType Callback for when the sort type changes.
 * @param onMagazineSelected Callback for when a magazine is chosen.
 * @param onNewMagazineClicked Callback for when the create new magazine button is clicked.
 * @param onAddCaptionClicked Callback for when the add caption button is clicked.
 * @param onClearCaptionClicked Callback for when the clear caption button is clicked.
 * @param onCloseClicked Callback for when the close button is clicked.
 */
@Composable
fun SelectMagazinesScreen(
    currentMagazineSortType: MagazinePickerViewModel.SortType,
    allMagazines: List<Magazine>,
    userName: String,
    userAvatarUrl: String?,
    mentionsString: MentionsString,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit,
) {
    // The search text lives only here. It survives recomposition but starts empty again whenever
    // this composable re-enters the composition. The caller hears about changes through
    // onUpdateMagazineQuery but never passes a query back in.
    var queryState by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = CoreR.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Created at screen level and handed through MagazineList to both the LazyColumn and
        // SearchBar. Sharing one instance lets the search clear button scroll this same list back
        // to its top.
        val lazyListState = rememberLazyListState()
        TopBar(
            onNavigate = onCloseClicked,
        )
        AddCaptionButton(
            mentionsString = mentionsString,
            userName = userName,
            userAvatarUrl = userAvatarUrl,
            onAddCaptionClicked = onAddCaptionClicked,
            onClearCaptionClicked = onClearCaptionClicked,
        )

        // Wraps the caller's query callback. Each change, including the empty string sent by the
        // clear button, is reported upward first and then stored in queryState, which MagazineList
        // reads back as searchQuery.
        MagazineList(
            searchQuery = queryState,
            sortType = currentMagazineSortType,
            magazines = allMagazines,
            lazyListState = lazyListState,
            onUpdateMagazineQuery = { queryString: String ->
                onUpdateMagazineQuery(queryString)
                queryState = queryString
            },
            onUpdateMagazineSortType = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked,
        )
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun TopBar(
    onNavigate: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp,
                vertical = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The close button keeps no state of its own; it only calls onNavigate.
        IconButton(
            Icons.Filled.Close,
            onClick = {
                onNavigate()
            },
            color = colorResource(CoreR.color.text_primary),
        )

        // Kotlin's uppercase() uses root-locale rules, so the title is converted the same way on
        // every device language.
        val titleText = stringResource(R.string.action_sheet_flip_item_into_magazine)
            .uppercase()

        // The weight takes all the width left after the close button, so a long title wraps
        // instead of pushing other content off the row.
        Text(
            text = titleText,
            modifier = Modifier
                .weight(1f, fill = true)
                .padding(
                    horizontal = 12.dp,
                ),
            color = colorResource(CoreR.color.text_primary),
            style = ButtonTextStyles.buttonXLarge,
        )

    }
}

@Composable
private fun AddCaptionButton(
    mentionsString: MentionsString,
    userName: String,
    userAvatarUrl: String?,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
) {
    // An empty caption shows the placeholder text instead
    val captionText = if (mentionsString.text.isEmpty()) {
        // Wrapping the placeholder in a MentionsString gives both branches one type for
        // TextWithMentions. For example, an empty caption shows the placeholder resource, while
        // any non-empty text is shown as passed in.
        MentionsString(stringResource(R.string.flip_compose_caption_placeholder_with_image_text))
    }
    else {
        mentionsString
    }

    // One shape serves the border, the clip and the Surface, so all three line up. Because clip
    // comes before clickable, the touch ripple stays inside the 40 dp rounded outline.
    val shape = RoundedCornerShape(40.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(
                horizontal = 12.dp,
            )
            .border(
                2.dp,
                colorResource(CoreR.color.border_stroke),
                shape,
            )
            .clip(shape)
            .clickable { onAddCaptionClicked() },
        shape = shape,
        color = colorResource(id = CoreR.color.surface_primary),
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            UserAvatar(40.dp, userName, userAvatarUrl)

            Spacer(modifier = Modifier.size(8.dp))

            // maxLines = 1 limits the caption preview to one line. A tap reported through
            // onOffsetClick goes to the same callback as a tap anywhere else on the Surface.
            TextWithMentions(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f),
                mentionsString = captionText,
                onMentionSelected = {
                },
                style = HeadingTextStyles.labelMedium,
                maxLines = 1,
                onOffsetClick = { onAddCaptionClicked() },
            )

            Spacer(modifier = Modifier.size(8.dp))

            // Show 'clear' button
            AnimatedVisibility(
                visible = mentionsString.text.isNotEmpty(),
            ) {
                // The visibility test uses the real mentionsString, not captionText, so the
                // placeholder never shows this button. After a clear, the button animates out as
                // the placeholder text returns.
                IconButton(
                    Icons.Filled.Close,
                    onClick = {
                        onClearCaptionClicked()
                    },
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .size(36.dp),
                    color = colorResource(CoreR.color.text_primary),
                )
            }
        }
    }
}

/**
 * Declared on ColumnScope so the inner Column can use weight(1f) and fill the height left under
 * the top bar and the caption button.
 */
@Composable
private fun ColumnScope.MagazineList(
    searchQuery: String,
    sortType: MagazinePickerViewModel.SortType,
    magazines: List<Magazine>,
    lazyListState: LazyListState,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
) {
    // Drives two choices below. An empty query shows the create-magazine row above the list. A
    // non-empty query with zero magazines adds the no-results item; the rounded container after it
    // is still emitted but holds no rows.
    val isSearchEmpty = searchQuery.isEmpty()

    // Kept local because opening and closing the sort menu is never reported to the caller.
    var dropdownExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true),
    ) {

        // Joins the section title and the current sort's label through the two-argument format
        // resource, then uppercases the whole string. The label comes from
        // getMagazineSortTypeDisplayText, so it follows whatever sortType the caller currently
        // passes.
        val magazinesText = String.format(
            stringResource(R.string.string_colon_string),
            stringResource(R.string.content_guide_magazine_list_my_magazines_section_title),
            getMagazineSortTypeDisplayText(sortType),
        )
            .uppercase()

        // The 16 dp spacer goes above the header text. The Start alignment overrides the
        // horizontal centering set on the screen's outer Column.
        MagazineHeader(
            modifier = Modifier
                .padding(
                    horizontal = 16.dp,
                    vertical = 4.dp,
                )
                .align(Alignment.Start),
            spacerModifier = Modifier.height(16.dp),
            title = magazinesText,
        )


        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Clearing sends "" through the same path as typing, so queryState resets to empty and
            // the caller is told, exactly as if the user had deleted the text.
            SearchBar(
                modifier = Modifier.weight(1f),
                searchQuery = searchQuery,
                lazyListState = lazyListState,
                onQueryChanged = { value -> onUpdateMagazineQuery(value) },
                onClearClicked = { onUpdateMagazineQuery("") },
            )

            Spacer(modifier = Modifier.width(4.dp))

            // The sort button and the DropdownMenu share this 24 dp Box. The menu is therefore
            // anchored to the button's position rather than to the whole row.
            Box(
                modifier = Modifier.size(24.dp)
            ) {
                // Toggles the menu, so a second tap on the button closes it again.
                DrawableIconButton(
                    R.drawable.ic_sort,
                    onClick = { dropdownExpanded = !dropdownExpanded },
                    color = colorResource(CoreR.color.text_primary),
                )

                // Runs on a tap outside the menu or on back, and only closes the menu; the sort
                // type is left unchanged.
                DropdownMenu(
                    expanded = dropdownExpanded,
                    onDismissRequest = { dropdownExpanded = false },
                ) {

                    // Builds one row per enum entry, in declaration order. A pick reports the new
                    // type and closes the menu, but the checkmark moves only once the caller
                    // passes the new currentMagazineSortType back in.
                    MagazinePickerViewModel.SortType.entries.forEach { itemSortType ->
                        DropdownMenuItem(
                            onClick = {
                                onUpdateMagazineSortType(itemSortType)
                                dropdownExpanded = false
                            },
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The unchecked branch uses a 24 dp spacer the width of the check
                                // icon, so every label starts at the same x position.
                                if (sortType == itemSortType) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_check),
                                        contentDescription = "",
                                        modifier = Modifier.size(24.dp),
                                        tint = colorResource(CoreR.color.text_primary),
                                    )
                                }
                                else {
                                    Spacer(modifier = Modifier.width(24.dp))
                                }

                                Spacer(modifier = Modifier.width(12.dp))

                                Text(
                                    text = getMagazineSortTypeDisplayText(itemSortType),
                                )
                            }
                        }
                    }

                } // Menu
            } // Box: sort button and menu

            // Keeps the sort button 16 dp from the right edge.
            Spacer(modifier = Modifier.width(16.dp))

        } // Row: SearchBar, sort button

        // Every magazine sits inside the single all_magazines_list item, so the rows are composed
        // together rather than lazily one by one. Scrolling by index therefore moves between at
        // most two items: the optional no-results item and the container.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            verticalArrangement = Arrangement.Top,
        ) {

            if (!isSearchEmpty && magazines.isEmpty()) {
                // The fixed keys keep item identity stable when the no-results item appears or
                // disappears above the container.
                item(key = "empty_search") {
                    // Passes this item's LazyItemScope to the shared no-results content.
                    SelectMagazinesComposables.noResultsLambda(this)
                }
            }

            item(key = "all_magazines_list") {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(horizontal = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = colorResource(CoreR.color.surface_tertiary),
                    elevation = 0.dp,
                ) {

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                    ) {

                        // Always passed isPlaceholder = true here, so the row draws the plain
                        // 56×69 create icon. It is the container's first row only while the query
                        // is empty.
                        if (isSearchEmpty) {
                            // Show 'create new magazine'
                            NewMagazineItem(
                                isPlaceholder = true,
                                onNewMagazineClicked = onNewMagazineClicked,
                            )
                        }

                        // Rows follow the list's own order, with no per-magazine keys. An empty
                        // list simply adds nothing under the create row.
                        if (magazines.isNotEmpty()) {
                            magazines.forEach {
                                MagazineItem(
                                    magazine = it,
                                    onMagazineSelected = onMagazineSelected,
                                )
                            }
                        }

                    } // magazine list
                } // Surface: Magazines list container
            }

        } // LazyColumn
    } // Column
}

@Composable
private fun MagazineHeader(
    modifier: Modifier = Modifier,
    spacerModifier: Modifier = Modifier,
    title: String,
) {
    // The Spacer and Text are emitted as siblings into the caller's layout with no wrapper. Inside
    // MagazineList's Column they stack, and spacerModifier sets the gap above the title.
    Spacer(modifier = spacerModifier)

    Text(
        text = title.uppercase(),
        modifier = modifier,
        color = colorResource(CoreR.color.text_tertiary),
        style = CopyrightTextStyles.copyright,
    )
}


/**
 * Composable because stringResource must be read during composition. The when is exhaustive over
 * the enum, so adding a SortType entry fails to compile until it gets a label here.
 */
@Composable
private fun getMagazineSortTypeDisplayText(sortType: MagazinePickerViewModel.SortType): String {
    return when (sortType) {
        MagazinePickerViewModel.SortType.MY_ORDER -> {
            stringResource(R.string.sort_toc_tiles_by_my_order)
        }
        MagazinePickerViewModel.SortType.MOST_RECENT -> {
            stringResource(R.string.recent_searches)
        }
        MagazinePickerViewModel.SortType.A_TO_Z -> {
            stringResource(R.string.sort_option_alphabetical_a_to_z)
        }
        MagazinePickerViewModel.SortType.Z_TO_A -> {
            stringResource(R.string.sort_option_alphabetical_z_to_a)
        }
    }
}

@Composable
private fun MagazineItem(
    magazine: Magazine,
    onMagazineSelected: (Magazine) -> Unit,
) {
    // Because padding comes before clickable, the outer 12 dp margin is not part of the tap
    // target. The whole row reports the same magazine instance it was given.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable {
                onMagazineSelected(magazine)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // Receives the magazine's thumbnail URL and title; the title doubles as the image's
        // content description.
        MagazineThumbnail(
            thumbnailUrl = magazine.thumbnail,
            magazineTitle = magazine.title,
        )

        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(
                    horizontal = 15.dp,
                ),
        ) {
            Text(
                text = magazine.title.uppercase(),
                color = colorResource(CoreR.color.text_primary),
                style = ButtonTextStyles.buttonSmall,
            )

            // A non-positive update time falls back to the creation time
            val magazineUpdatedAt = magazine.updatedAt.takeIf { it > 0L } ?: magazine.createdAt
            // takeIf falls back to createdAt when updatedAt is zero or negative, even if createdAt
            // is also non-positive. For example, updatedAt = 0 and createdAt = 1,700,000,000,000
            // dates the row from createdAt. Any positive updatedAt wins, even one smaller than
            // createdAt.
            val magazineDate = magazineUpdatedAt.toDate()
            // Reads the Android context from composition and formats the date only, without a time
            // part.
            val formattedDate = magazineDate.formatDate(
                context = LocalContext.current,
                includeTime = false,
            )

            // Inserts the formatted date into the last-updated format resource as its single
            // argument.
            val magazineLastUpdated = stringResource(
                R.string.last_updated_format,
                formattedDate,
            )

            Text(
                text = magazineLastUpdated,
                color = colorResource(CoreR.color.text_primary),
                style = CopyrightTextStyles.copyright,
            )

            // Private magazines get a 10 dp lock icon before their label; public ones get the
            // label alone. Both use the tertiary text color.
            if (magazine.isPrivate) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(CoreR.color.text_tertiary),
                    )

                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        text = stringResource(R.string.magazine_private),
                        color = colorResource(CoreR.color.text_tertiary),
                        style = CopyrightTextStyles.copyright,
                    )
                }
            }
            else {
                Text(
                    text = stringResource(R.string.magazine_public),
                    color = colorResource(CoreR.color.text_tertiary),
                    style = CopyrightTextStyles.copyright,
                )
            }
        }
    }
}

@Composable
private fun MagazineThumbnail(
    thumbnailUrl: String?,
    magazineTitle: String?,
) {
    // A null or empty URL falls through to the placeholder box. Both branches are 56×69 dp, so
    // rows line up whether or not a thumbnail exists.
    if (!thumbnailUrl.isNullOrEmpty()) {
        AsyncImageGif(
            model = thumbnailUrl,
            contentDescription = magazineTitle,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(cornerRadius)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )
    }
    else {
        // The border, background and clip all use the same rounded shape. The final clip keeps the
        // child logo from drawing outside the corners.
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(
                        width = 2.dp,
                        color = colorResource(R.color.translucent_black_12),
                    ), shape = RoundedCornerShape(cornerRadius)
                )
                .background(
                    color = colorResource(CoreR.color.surface_primary_reverse),
                    shape = RoundedCornerShape(cornerRadius),
                )
                .clip(RoundedCornerShape(cornerRadius)),
            contentAlignment = Alignment.Center,
        ) {
            // The align(BottomStart) on this child overrides the Box's Center contentAlignment. It
            // places the white logo in the lower-left corner, 10 dp in from the edges.
            Icon(
                painter = painterResource(id = R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(alignment = Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White,
            )
        } // Box
    }
}

@Composable
private fun NewMagazineItem(
    isPlaceholder: Boolean,
    onNewMagazineClicked: () -> Unit,
) {
    // Uses the same padding-then-clickable order as MagazineItem, so the tap target and the row
    // spacing match the magazine rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onNewMagazineClicked() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        if (!isPlaceholder) {
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        BorderStroke(
                            width = 2.dp,
                            color = colorResource(R.color.translucent_black_12),
                        ), shape = RoundedCornerShape(cornerRadius)
                    )
                    .background(
                        color = colorResource(R.color.white),
                        shape = RoundedCornerShape(cornerRadius),
                    )
                    .clip(RoundedCornerShape(cornerRadius)),
                contentAlignment = Alignment.Center,

                ) {

                Icon(
                    painter = painterResource(R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(14.dp),
                    tint = colorResource(R.color.gray_medium),
                )
            } // Box: + (new magazine)
        }
        else {
            // Sized 56×69 dp to match MagazineThumbnail, so the create row's text column starts at
            // the same x position as the magazine titles.
            Icon(
                painter = painterResource(R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(CoreR.color.text_primary),
            )
        }

        // Uses the same 15 dp horizontal padding and weight as MagazineItem's text column, so both
        // kinds of row align.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(
                    horizontal = 15.dp,
                ),
        ) {
            // Uppercased in code with root-locale rules, matching the uppercased magazine titles
            // below it.
            val magazineTitle = stringResource(
                R.string.create_magazine_title
            )
                .uppercase()
            Text(
                text = magazineTitle,
                color = colorResource(CoreR.color.text_primary),
                style = ButtonTextStyles.buttonSmall,
            )

            Text(
                text = stringResource(R.string.create_new_magazine),
                color = colorResource(CoreR.color.text_primary),
                style = CopyrightTextStyles.copyright,
            )
        }
    }
}

/**
 * Stateless: the field shows whatever searchQuery the caller passes. Every edit is reported raw
 * through onQueryChanged, so the text changes only when the caller feeds it back.
 */
@Composable
private fun SearchBar(
    modifier: Modifier = Modifier,
    searchQuery: String,
    lazyListState: LazyListState,
    onQueryChanged: (String) -> Unit,
    onClearClicked: () -> Unit,
    ) {
    // One focus manager serves both the hardware Enter key and the keyboard's search action, and
    // each of them only drops focus from the field.
    val focusManager = LocalFocusManager.current
    // The scope is tied to this composable's lifetime, so a pending scroll is cancelled if
    // SearchBar leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // This is the Material 2 TextField. Both indicator colors are transparent, so the 50 dp
    // rounded background is the field's only visible outline.
    TextField(
        value = searchQuery,
        onValueChange = onQueryChanged,
        modifier = modifier
            .wrapContentHeight()
            .padding(
                horizontal = 12.dp,
                vertical = 8.dp,
            )
            .onKeyEvent { event ->
                // The enter key dismisses the keyboard focus
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key action isn't checked, so both the press and the release of Enter
                    // clear focus and are consumed. Nothing else happens on Enter, since the query
                    // is already reported on every change.
                    focusManager.clearFocus()
                    true
                }
                else {
                    // Returning false lets every other key continue on to the text field as normal
                    // input.
                    false
                }
            },
        textStyle = TextStyle(
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
        placeholder = {
            Text(
                text = stringResource(id = R.string.search_magazine_hint),
            )
        },
        leadingIcon = {
            Icon(
                painter = painterResource(id = R.drawable.ic_search),
                contentDescription = "",
            )
        },
        trailingIcon = {
            AnimatedVisibility(
                visible = searchQuery.isNotEmpty()
            ) {
                // Clears the query first, then launches the scroll. scrollToItem suspends, so it
                // must run in a coroutine rather than directly in the click handler.
                IconButton(
                    Icons.Filled.Close,
                    onClick = {
                        onClearClicked()
                        coroutineScope.launch {
                            // Index 0 is the first list item. That is the no-results item when one
                            // is present, and otherwise the magazine container, whose first row is
                            // the create row once the query is empty again.
                            lazyListState.scrollToItem(0)
                        }
                    },
                    color = colorResource(id = CoreR.color.text_primary),
                )
            } // AnimatedVisibility
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                focusManager.clearFocus()
            },
        ),
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = CoreR.color.surface_primary_reverse_emphasis),
            placeholderColor = colorResource(id = CoreR.color.text_tertiary),
            backgroundColor = colorResource(id = CoreR.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
