package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.button.iconButtonResource
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R
import typography.FLTextStyles as TextStyles

/*
 * Shared Compose widgets for comment rows.
 *
 * Provides:
 * - [ItemCountsText] — counts heading
 * - [MoreActionsOverflowButton] — overflow button with a menu of [OverflowMenuOption]s
 */

// region ItemCountsText
/**
 * Heading text displaying an item count.
 */
@Composable
fun itemCountsText(text: String) = ItemCountsText(text)

@Composable
fun ItemCountsText(countDisplay: String) {
    // The 8.dp bottom padding is half the 16.dp on the other sides, which tightens the gap below
    // the heading.
    Text(
        text = countDisplay,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        color = colorResource(R.color.text_tertiary),
        style = TextStyles.headlineLarge,
    )
}
// endregion

// region MoreActionsOverflowButton
/**
 * Overflow button with a dropdown menu listing [overflowOptions].
 * Choosing an option runs its action on [item] and closes the menu.
 *
 * @param item the commentary item to act on
 * @param overflowOptions the options shown in the menu
 */
@Composable
fun MoreActionsOverflowButton(
    modifier: Modifier,
    iconTint: Color,
    item: Commentary?,
    overflowOptions: List<OverflowMenuOption>,
) {
    // remember keeps the open flag across recompositions, but it resets to closed if this button
    // leaves the composition.
    var menuExpanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        iconButtonResource(
            icon = flipboard.core.R.drawable.ic_overflow,
            onClick = { menuExpanded = true },
            tint = iconTint,
        )

        // Dismissing by tapping outside closes the menu without running any option.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            // Every option gets the same item, which may be null, and the menu closes only after
            // the action returns.
            overflowOptions.forEach { eachOption ->
                DropdownMenuItem(
                    onClick = {
                        eachOption.onAction(item)
                        menuExpanded = false
                    },
                ) {
                    Text(
                        text = stringResource(getOptionLabelResId(eachOption.optionType)),
                        style = TextStyles.titleSmall,
                    )
                }
            }
        }
    }
}

/**
 * A when used as an expression must be exhaustive, so a new ItemAction value will not compile
 * until it gets a label here.
 */
fun getOptionLabelResId(type: ItemAction): Int =
    when (type) {
        ItemAction.COPY -> flipboard.core.R.string.copy_button
        ItemAction.BLOCK -> flipboard.core.R.string.block_user_confirm_button
        ItemAction.REPORT -> flipboard.core.R.string.flag_inappropriate
        ItemAction.MUTE -> flipboard.core.R.string.hide_confirm_button
        ItemAction.REMOVE -> flipboard.core.R.string.action_sheet_remove_comment
    }
// endregion
