/*
 * Composables for one comment list: a count label, a section header, a single comment row and a
 * banner shown while composing a reply. CommentaryItem is the main piece. It lays out a thread
 * line indented by the comment's ancestor count, then the author avatar, name and meta line, the
 * like, reply and overflow actions, and a mention-aware body. Its only local state is a
 * CommentMenuState, which it remembers per commentary and hands to the body text. Every user
 * action is passed up to the caller through callback parameters.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.feed.CommentMenuState
import app.mentions.composeTextWithMentions
import app.ui.button.iconButtonResource
import app.ui.button.iconButtonWithPainter
import app.ui.images.UserAvatarWithBadge
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import flipboard.core.R
import com.flipboard.ui.core.R as UiR
import time.DateFormatter
import ui.textview.FontFamilies
import ui.textview.expandableText

@Composable
fun CommentCount(count: Int) {
    // Only a count of exactly 1 takes the singular format; every other value, including 0, takes
    // the plural format (3 gives comments_multiple_inline_format with 3).
    val title = if (count == 1) {
        stringResource(R.string.comment_single_inline_format, count)
    } else {
        stringResource(R.string.comments_multiple_inline_format, count)
    }
    // The formatted string is handed to itemCountsText to render.
    itemCountsText(title)
}

@Composable
fun CommentaryGroupHeader(headerText: String) {
    // The header spans the full width on the primary surface, and its bottom padding (4dp) is
    // smaller than its top padding (16dp), so it sits closer to the items that follow.
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        text = headerText,
        color = colorResource(UiR.color.text_primary),
        style = FontFamilies.DisplayTextStyles.displayLarge
    )
}

@Composable
fun CommentaryItem(
    commentary: Commentary,
    authorName: String?,
    badgeRes: Int?,
    showReply: Boolean,
    replyDisabled: Boolean,
    showLike: Boolean,
    likeDisabled: Boolean,
    isLiked: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickLike: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // IntrinsicSize.Min gives the row a definite height from its content, which the fillMaxHeight
    // thread line below needs in order to stretch to the height of the comment.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // An empty parents list marks a top-level comment, which gets neither indentation nor a
        // thread line.
        val threading = commentary.parents
        if (threading.isNotEmpty()) {
            // Replies are indented by their depth in the thread, followed by a vertical thread line
            val indentation = threading.size
            // A depth of 1 adds no leading spacer, while a depth of 3 adds (3 - 1) * 16dp = 32dp
            // before the line.
            if (indentation > 1) {
                Spacer(Modifier.width((indentation - 1) * 16.dp))
            }

            // The thread line is a 2dp-wide strip in the reverse surface colour, filling the row's
            // intrinsic height.
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(colorResource(UiR.color.surface_primary_reverse))
            )
            // This adds a fixed 16dp gap between the thread line and the comment content.
            Spacer(Modifier.width(16.dp))
        }

        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A null display name is passed as an empty string, and a null badgeRes yields no
                // badge painter; the avatar uses the same onClickAuthor as the name text.
                UserAvatarWithBadge(
                    size = 32.dp,
                    userDisplayName = commentary.authorDisplayName ?: "",
                    imageUrl = commentary.authorImage?.url,
                    badgeText = authorName,
                    badgeIcon = badgeRes?.let { painterResource(it) },
                    innerBadgeBackgroundColor = colorResource(R.color.white),
                    iconBackgroundColor = colorResource(UiR.color.border_stroke),
                    iconStrokeWidth = 0.75.dp,
                    onClick = onClickAuthor
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets this column take the width left over, so the action buttons stay
                // at the end of the row and a long name or meta line is cut with an ellipsis
                // instead.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = commentary.authorDisplayName ?: "",
                        modifier = Modifier.clickable(onClick = onClickAuthor),
                        color = colorResource(UiR.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FontFamilies.LabelTextStyles.labelLargeCaps
                    )
                    // The relative time is only computed when dateCreated is non-null, and
                    // LocalContext is read inside that branch.
                    val posted = commentary.dateCreated?.let {
                        val context = LocalContext.current
                        DateFormatter.formatRelativeTime(it, context, false)
                    }
                    val author = commentary.authorUsername?.let { "@$it" }
                    // Only the parts that are present are joined with a middle dot. Both give
                    // "<time> · @user", only a username gives "@user", and neither gives an empty
                    // line.
                    val meta = listOfNotNull(posted, author).joinToString(separator = " \u00B7 ")
                    Text(
                        text = meta,
                        color = colorResource(UiR.color.text_tertiary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FontFamilies.HeadingTextStyles.headlineMedium,
                    )
                }
                Spacer(Modifier.width(8.dp))

                // When showLike is false the button and its trailing 8dp spacer are both left out;
                // when likeDisabled is true the icon is drawn at 0.38 alpha whatever isLiked is.
                if (showLike) {
                    iconButtonResource(
                        icon = if (isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart,
                        onClick = onClickLike,
                        modifier = Modifier.size(32.dp),
                        iconModifier = Modifier.padding(6.dp),
                        tint = if (isLiked) Color.Unspecified else { colorResource(UiR.color.icon_primary) },
                        alpha = if (likeDisabled) 0.38f else { if (isLiked) 0f else 1f }
                    )
                    Spacer(Modifier.width(8.dp))
                }

                // replyDisabled only lowers the alpha to 0.38 here, and onReplySelect is passed in
                // either case.
                if (showReply) {
                    iconButtonResource(
                        icon = R.drawable.ic_reply_action,
                        onClick = onReplySelect,
                        modifier = Modifier.size(32.dp),
                        tint = colorResource(UiR.color.icon_primary),
                        alpha = if (replyDisabled) 0.38f else 1f
                    )
                    Spacer(Modifier.width(8.dp))
                }

                // The overflow button is added whatever the show flags are, and it receives the
                // commentary together with the caller's option list.
                moreActionsOverflowButton(
                    modifier = Modifier.size(32.dp),
                    tint = colorResource(UiR.color.icon_primary),
                    commentary = commentary,
                    overflowOptions = overflowOptions,
                )
            }

            // The remember is keyed on the commentary, so this state is rebuilt whenever a
            // different commentary is shown in this slot.
            val menuState = remember(commentary) { CommentMenuState.from(commentary) }

            // The body text gets the commentary only through menuState, so what it shows follows
            // the state remembered for the current commentary.
            composeTextWithMentions(
                modifier = Modifier.padding(top = 8.dp),
                menuState = menuState,
                onMentionSelected = onMentionSelected,
            )
        }
    }
}

@Composable
fun ReplyContextBanner(
    replyingToName: String,
    replyText: String? = null,
    onClear: (() -> Unit)? = null
) {
    // The banner spans the full width on the tertiary surface: a row with the "replying to" label
    // first, then the quoted reply text if there is one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_tertiary)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // With a clear callback, the 36dp button is placed before the label. Without one, a
            // 12dp spacer takes its place so the label lines up with the 12dp start padding of the
            // reply text below.
            if (onClear != null) {
                iconButtonWithPainter(
                    painter = painterResource(R.drawable.ic_clear_round),
                    onClick = onClear,
                    size = 36.dp,
                    iconSize = 20.dp,
                    tint = colorResource(R.color.gray45),
                )
            } else {
                Spacer(Modifier.width(12.dp))
            }
            // The label has zero start padding because the button or spacer before it already
            // provides the leading gap.
            Text(
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
                text = stringResource(R.string.replying_to_format, replyingToName),
                color = colorResource(UiR.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = FontFamilies.HeadingTextStyles.headlineLarge
            )
        }
        // A null replyText shows only the header row; otherwise the text is collapsed to 2 lines,
        // with more and less labels to expand and collapse it.
        if (replyText != null) {
            expandableText(
                text = replyText,
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp),
                style = FontFamilies.HeadingTextStyles.headlineMedium,
                color = colorResource(UiR.color.text_primary),
                maxLines = 2,
                moreText = stringResource(R.string.more_button),
                lessText = stringResource(R.string.less_button),
            )
        }
    }
}
