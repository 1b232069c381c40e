/*
 * Renders one note as a Compose view that can sit among classic Android views:
 * StatusItemComposeView keeps the note in Compose state, and Content works out the author and
 * magazine links and hands TopBar callbacks that open sections or copy text. TopBar draws the
 * note's rich text over the author's avatar, name and an "added to" line, and passes each tap back
 * up through those callbacks. AuthorBar is a smaller author row that ends in CommentDropDownMenu.
 * That menu offers copy plus flag, block and hide actions. Each of the last three first opens its
 * own confirmation dialog, held in local remembered state, and only the dialog's positive button
 * calls back with the note.
 */
package flipboard.gui.section.item

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import ads2.ActivityNavigator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp

import avatar.Avatar

import buttons.FlipIconButton

import app.prefs.ViewUtils.copyToClipboard

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

import content.CommentaryText
import content.findMagazineLink

import dialogs.ConfirmationDialog

import flipboard.core.R
import flipboard.gui.section.ActionBar
import flipboard.gui.section.ActionBarButton
import flipboard.gui.section.ActionBarItem

import richtext.RichText

import styling.HighlightedText

import theme.AppTheme

/**
 * Header block for a note. It takes the text, avatar and names from commentary and the "added to"
 * line from link's title. It owns no state: every tap goes to one of the four callbacks, so the
 * caller decides where each one leads.
 */
@Composable
private fun TopBar(
    commentary: Commentary,
    link: ValidSectionLink,
    onCopyAction: () -> Unit,
    onMentionClick: (Mention) -> Unit,
    onLinkAction: () -> Unit,
    onMenuAction: () -> Unit
) {
    // The secondary note surface colour paints the whole block edge to edge. Padding is applied
    // after the background, so the 16dp horizontal inset moves only the content, not the colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.note_surface_secondary))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        // A null or empty text drops both the rich text and the 12dp spacer below it, so the
        // author row then sits directly under the top 16dp spacer.
        if ((commentary.text ?: "").isNotEmpty()) {
            // remember is keyed on commentary, so the parse runs again only when the note changes
            // and the result is reused on other recompositions.
            val mentions = remember(commentary) { CommentaryText.fromCommentary(commentary) }
            // Text is capped at four lines. A tap on a mention passes the Mention to
            // onMentionClick, and a tap on a hashtag runs onCopyAction, which does not receive the
            // tag itself.
            RichText(
                modifier = Modifier.fillMaxWidth(),
                text = mentions,
                onMentionClick = onMentionClick,
                style = AppTheme.Typography.BodyMedium,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 4,
                structuredElements = true,
                onHashtagClick = onCopyAction
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // At 40dp this avatar is larger than the 32dp one in AuthorBar. When there is no image
            // URL, the display name (or an empty string) is used as fallback text on a light grey
            // circle.
            Avatar(
                imageSize = 40.dp,
                fallbackText = commentary.authorDisplayName ?: "",
                imageUrl = commentary.authorImage?.url,
                fallbackBackgroundColor = colorResource(id = R.color.gray_lightest)
            )
            Spacer(modifier = Modifier.width(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                // The author name is limited to one line, and tapping it runs onLinkAction.
                Text(
                    text = commentary.authorDisplayName ?: "",
                    modifier = Modifier.clickable {
                        onLinkAction()
                    },
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.TitleLarge
                )
                // The "added to" line appears only when the link has a title. With no title, the
                // column holds just the author name.
                val magazineName: String? = link.title
                if (magazineName != null) {
                    val formatted = stringResource(R.string.added_to_magazine_format, magazineName)
                    // indexOf finds the first occurrence of the name in the formatted sentence,
                    // and the span covers exactly that many characters. For example, if the
                    // formatted text were "Added to Tech" and the name "Tech", start would be 9
                    // and the range would run from 9 to 13.
                    val start = formatted.indexOf(magazineName)
                    // Highlights the magazine name within the formatted text
                    val highlighted = AnnotatedString(
                        text = formatted,
                        spanStyles = listOf(
                            AnnotatedString.Range(
                                SpanStyle(color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse)),
                                start,
                                magazineName.length + start
                            )
                        )
                    )
                    // The whole sentence uses the secondary colour, and the span above switches
                    // only the name to the primary colour. Tapping anywhere on the line runs
                    // onMenuAction.
                    Text(
                        text = highlighted,
                        modifier = Modifier.clickable {
                            onMenuAction()
                        },
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary_reverse),
                        maxLines = 1,
                        style = AppTheme.Typography.TitleLarge
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}


/**
 * Places an ActionBar between two 12dp spacers, with line limiting on. The caller's three-argument
 * content callback is forwarded unchanged as the bar's alt-text toggle handler.
 */
@Composable
private fun ActionBarSection(
    action: ActionBarItem,
    content: (ActionBarButton, Boolean, Boolean) -> Unit
) {
    Spacer(modifier = Modifier.height(12.dp))
    ActionBar(
        action = action,
        isLineLimited = true,
        onAltTextToggle = content
    )
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Compact author row: avatar, name, a second line showing either the magazine or magazineLabel,
 * and the overflow menu. Author and magazine taps both go through onAuthorLinkClick, each with its
 * own section link. A null commentary still draws the row but leaves out the menu and any magazine
 * line.
 */
@Composable
private fun AuthorBar(
    commentary: Commentary?,
    authorName: String,
    avatarUrl: String,
    authorLabel: String,
    magazineLabel: String,
    showMagazine: Boolean,
    onAuthorLinkClick: (ValidSectionLink) -> Unit,
    onFlagClickCallback: (Commentary) -> Unit,
    onBlockClickCallback: (Commentary) -> Unit,
    onHideClickCallback: (Commentary) -> Unit,
    onOtherActionCallback: () -> Unit,
) {
    // Picks the first section link flagged as the author's. It does nothing if commentary is null,
    // it has no links, or none of them is an author link.
    fun triggerAuthorLinkSelected() {
        commentary?.sectionLinks?.firstOrNull { link ->
            link.isAuthorLink
        }?.let { link ->
            onAuthorLinkClick(link)
        }
    }

    Row(
        modifier = Modifier
            .padding(
                horizontal = 20.dp,
                vertical = 4.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping the avatar does the same thing as tapping the name, since both call
        // triggerAuthorLinkSelected.
        Avatar(
            imageSize = 32.dp,
            fallbackText = authorLabel,
            imageUrl = avatarUrl,
            fallbackBackgroundColor = colorResource(id = R.color.gray_lightest),
            onClick = ::triggerAuthorLinkSelected
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the text column take all width left in the row, which pushes the menu
        // button to the trailing edge.
        Column(
            modifier = Modifier
                .weight(1f)
        ) {
            Text(
                text = authorLabel,
                modifier = Modifier.clickable {
                    triggerAuthorLinkSelected()
                },
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 1,
                style = AppTheme.Typography.LabelMedium,
            )

            // findMagazineLink is called only when the note has section links. Otherwise the
            // magazine link stays null.
            val magazineLink = commentary?.sectionLinks?.let { links ->
                findMagazineLink(links)
            }
            val magazineName: String? = magazineLink?.title
            // The magazine line needs both the showMagazine flag and a titled magazine link. If
            // either is missing, the plain magazineLabel is shown, which cannot be tapped.
            if (showMagazine && magazineName != null) {
                Text(
                    text = HighlightedText.format(
                        colorId = com.flipboard.ui.core.R.color.text_primary_reverse,
                        resId = R.string.added_to_magazine_format,
                        formatArg = magazineName
                    ),
                    modifier = Modifier.clickable {
                        // The !! always succeeds here, because magazineName is non-null only when
                        // magazineLink is non-null.
                        onAuthorLinkClick(magazineLink!!)
                    },
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.LabelMedium
                )
            } else {
                Text(
                    text = magazineLabel,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.LabelMedium
                )
            }
        }
        // The menu needs a note to act on, so without a commentary the row ends after the text
        // column.
        if (commentary != null) {
            CommentDropDownMenu(
                commentary = commentary,
                authorName = authorName,
                onFlagClickCallback = onFlagClickCallback,
                onBlockClickCallback = onBlockClickCallback,
                onHideClickCallback = onHideClickCallback,
                onOtherActionCallback = onOtherActionCallback
            )
        }
    }
}

/**
 * Overflow menu for one note. Four booleans in remember control the dropdown and the three
 * dialogs. Because they are not keyed on commentary, they keep their values across recompositions,
 * even if a different note is passed into the same slot.
 */
@Composable
private fun CommentDropDownMenu(
    commentary: Commentary,
    authorName: String,
    onFlagClickCallback: (Commentary) -> Unit,
    onBlockClickCallback: (Commentary) -> Unit,
    onHideClickCallback: (Commentary) -> Unit,
    onOtherActionCallback: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Choosing any menu item first sets this to false, so the dropdown closes before a dialog is
    // shown or an action runs.
    val isMenuOpen = remember { mutableStateOf(false) }
    val isFlagConfirmShown = remember { mutableStateOf(false) }
    val isBlockConfirmShown = remember { mutableStateOf(false) }
    val isHideConfirmShown = remember { mutableStateOf(false) }
    // When the note's userId equals the authorName argument, the flag, block and hide items are
    // left out. Only copy and the optional other action remain.
    val isAuthor = commentary.userId == authorName

    // The dropdown is declared inside the same Box as the button, which anchors it to the button.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // Each tap toggles the menu, so a second tap closes it again. Dismissing from outside
        // closes it through onDismissRequest.
        FlipIconButton(
            icon = Icons.Default.MoreVert,
            onClick = { isMenuOpen.value = !isMenuOpen.value },
            iconColor = Color.Transparent,
            iconSize = 24.dp,
            textColor = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse)
        )

        DropdownMenu(
            expanded = isMenuOpen.value,
            onDismissRequest = { isMenuOpen.value = false },
            content = {
                // copy text
                commentary.text?.let { comment ->
                    DropdownMenuItem(
                        onClick = {
                            isMenuOpen.value = false
                            copyToClipboard(context, comment)
                        },
                        content = StatusItemComposables.copyMenuItem
                    )
                }

                if (!isAuthor) {
                    // Flag, block and hide do not act right away. Each one only raises its
                    // confirmation flag, and the dialog further down does the work.
                    DropdownMenuItem(
                        onClick = {
                            isMenuOpen.value = false
                            isFlagConfirmShown.value = true
                        },
                        content = StatusItemComposables.flagMenuItem
                    )
                    DropdownMenuItem(
                        onClick = {
                            isMenuOpen.value = false
                            isBlockConfirmShown.value = true
                        },
                        content = StatusItemComposables.blockMenuItem
                    )
                    DropdownMenuItem(
                        onClick = {
                            isMenuOpen.value = false
                            isHideConfirmShown.value = true
                        },
                        content = StatusItemComposables.hideMenuItem
                    )
                }

                if (onOtherActionCallback != null) {
                    // This item appears only when a callback is supplied. It defaults to null in
                    // this signature, although AuthorBar always passes one.
                    DropdownMenuItem(
                        onClick = {
                            isMenuOpen.value = false
                            onOtherActionCallback()
                        },
                        content = StatusItemComposables.otherActionMenuItem
                    )
                }
            }
        )
    }

    // The dialogs are drawn outside the Box, so they depend only on their own flags and not on
    // whether the dropdown is open. Dismissing clears the flag. The positive action reports the
    // note through onFlagClickCallback.
    if (isFlagConfirmShown.value) {
        ConfirmationDialog(
            onDismiss = {
                isFlagConfirmShown.value = false
            },
            positiveActionText = stringResource(R.string.flag_inappropriate),
            positiveAction = {
                onFlagClickCallback(commentary)
            },
            negativeActionText = stringResource(R.string.cancel_button),
            title = StatusItemComposables.flagDialogTitle,
            text = StatusItemComposables.flagDialogText
        )
    }

    // The title is built from the author's display name, or an empty string if there is none.
    // Confirming calls onBlockClickCallback with the note.
    if (isBlockConfirmShown.value) {
        ConfirmationDialog(
            onDismiss = {
                isBlockConfirmShown.value = false
            },
            positiveActionText = stringResource(R.string.block_user_confirm_button),
            positiveAction = {
                onBlockClickCallback(commentary)
            },
            negativeActionText = stringResource(R.string.cancel_button),
            title = {
                Text(
                    text = stringResource(R.string.block_user_alert_title, commentary.authorDisplayName ?: "")
                )
            },
            text = StatusItemComposables.blockDialogText
        )
    }

    // Here the display name goes into the body text rather than the title. Confirming calls
    // onHideClickCallback with the note.
    if (isHideConfirmShown.value) {
        ConfirmationDialog(
            onDismiss = {
                isHideConfirmShown.value = false
            },
            positiveActionText = stringResource(R.string.hide_confirm_button),
            positiveAction = {
                onHideClickCallback(commentary)
            },
            negativeActionText = stringResource(R.string.cancel_button),
            title = StatusItemComposables.hideDialogTitle,
            text = {
                Text(
                    text = stringResource(R.string.confirm_mute_user_optional_msg_format, commentary.authorDisplayName ?: "")
                )
            }
        )
    }
}

/**
 * A status (a note) drawn with Compose: its text, its author and the magazine it was added to.
 * A tap on the author or on the magazine opens that section, a tap on a mention opens the
 * mentioned profile, and a tag copies the note's text.
 */
internal class StatusItemComposeView(context: Context) : AbstractComposeView(context) {

    /** The note shown; while null nothing is drawn. */
    var commentary: Commentary? by mutableStateOf(null)

    /**
     * Reading commentary here subscribes this composition to the state, so assigning a new note
     * recomposes the view.
     */
    @Composable
    override fun Content() {
        // A null note returns before anything is composed, so the view stays empty until
        // commentary is set.
        val note = commentary ?: return
        // Missing section links are treated as an empty list. The author and magazine lookups then
        // both come up empty instead of failing.
        val links = note.sectionLinks.orEmpty()
        val authorLink = links.firstOrNull { it.isAuthorLink }
        val magazineLink = findMagazineLink(links)
        // The author-name tap opens the author's section, and the magazine-line tap opens the
        // magazine's section. Each does nothing if that link is missing. Mentions open by the
        // mention's id. Every navigation call passes the same NAV_FROM source tag.
        TopBar(
            commentary = note,
            // Without a magazine the link has no title, so the "added to" line is left out.
            link = magazineLink ?: ValidSectionLink(remoteId = authorLink?.remoteId ?: note.id),
            onCopyAction = { copyToClipboard(context, note.text) },
            onMentionClick = { mention -> ActivityNavigator.openSection(context, mention.id, NAV_FROM) },
            onLinkAction = { authorLink?.let { ActivityNavigator.openSection(context, it.remoteId, NAV_FROM) } },
            onMenuAction = { magazineLink?.let { ActivityNavigator.openSection(context, it.remoteId, NAV_FROM) } }
        )
    }

    /**
     * NAV_FROM is the fixed source value given to ActivityNavigator.openSection for every
     * navigation started from this view.
     */
    private companion object {
        const val NAV_FROM = "status_item"
    }
}
