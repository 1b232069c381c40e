package commentary

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import app.feed.findAuthorSectionLink
import app.ui.images.UserAvatar
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import ui.textview.FontFamilies.HeadingTextStyles

// The comment sheet and the headers name the views of the commentary files by these names.

@Composable
fun CommentCountHeader(count: Int) = CommentCount(count)

@Composable
fun LikesCountHeader(count: Int) = LikesCountDisplay(count)

@Composable
fun FlipsCountHeader(count: Int) = FlipsCountDisplay(count)

/**
 * A like, badged with the service of the item it is on.
 */
@Composable
fun LikeItem(commentary: Commentary, commentItem: CommentItem, onSectionLinkClicked: (ValidSectionLink) -> Unit) =
    LikesItem(commentary, commentItem.serviceBadgeUrl, onSectionLinkClicked)

@Composable
fun FlipItem(commentary: Commentary, onSectionLinkClicked: (ValidSectionLink) -> Unit) = FlipsItem(commentary, onSectionLinkClicked)

@Composable
fun ReplyingToHeader(replyingToName: String, replyText: String?) = ReplyContextBanner(replyingToName, replyText)

@Composable
fun moreActionsOverflowButton(modifier: Modifier, tint: Color, commentary: Commentary?, overflowOptions: List<OverflowMenuOption>) =
    MoreActionsOverflowButton(modifier, tint, commentary, overflowOptions)

object CommentWidgetViews {
    /**
     * The overflow menu of a header, which is about the item rather than a comment.
     */
    @Composable
    fun moreActionsOverflowButton(modifier: Modifier, tintColor: Color, onReport: (() -> Unit)?, options: List<OverflowMenuOption>) =
        MoreActionsOverflowButton(modifier, tintColor, null, options)
}

/**
 * The header above the threads that come from the fediverse.
 */
@Composable
fun FediverseThreadHeader() = CommentaryGroupHeader(stringResource(flipboard.core.R.string.comments_header_fediverse))

/**
 * One suggested person to mention: avatar, name and user name; a tap picks it.
 */
@Composable
fun MentionSuggestionItem(mention: Mention, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(size = 32.dp, userDisplayName = mention.displayName, imageUrl = mention.userImageUrl ?: mention.imageUrl)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(
                text = mention.displayName,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = HeadingTextStyles.titleSmall,
            )
            Text(
                text = "@" + mention.screenName,
                color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = HeadingTextStyles.labelSmall,
            )
        }
    }
}

/**
 * A comment row of the thread list, wired to the screen's [CommentaryViewModel]: like (for comments
 * with a social id), reply (when the item takes comments), the comment's overflow menu, and author
 * and mention taps opening their sections. The overflow menu keeps its own open state, so
 * [isMenuExpanded] and [onMenuExpandedChange] are not read.
 */
@Composable
fun CommentaryItem(
    commentary: Commentary,
    allowCommenting: Boolean,
    isMenuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onReplyClicked: (CommentAttribution?, Boolean) -> Unit,
    onMentionClicked: (Mention, List<ValidSectionLink>?) -> Unit,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val context = LocalContext.current
    val viewModel = ViewModelProvider(context as ComponentActivity)[CommentaryViewModel::class.java]
    val socialId = commentary.socialId
    val isLiked = socialId != null && viewModel.isLiked(socialId)
    CommentaryItem(
        commentary = commentary,
        authorName = null,
        // Fediverse comments carry the fediverse icon as their badge.
        badgeRes = if (commentary.service == "activity") flipboard.core.R.drawable.ic_service_fediverse else null,
        showReply = allowCommenting,
        replyDisabled = false,
        showLike = socialId != null,
        likeDisabled = false,
        isLiked = isLiked,
        overflowOptions = viewModel.buildMenuItems(context, false, commentary),
        onReplySelect = { onReplyClicked(CommentAttribution.CommentaryAttribution(commentary, commentary.authorDisplayName), false) },
        onClickLike = { socialId?.let { viewModel.setLiked(it, !isLiked) } },
        onClickAuthor = { commentary.sectionLinks?.findAuthorSectionLink()?.let(onSectionLinkClicked) },
        onMentionSelected = { onMentionClicked(it, commentary.sectionLinks) },
    )
}
