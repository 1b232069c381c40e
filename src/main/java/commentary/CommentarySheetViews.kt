package commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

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

object CommentWidgetViews {
    /**
     * The overflow menu of a header, which is about the item rather than a comment.
     */
    @Composable
    fun moreActionsOverflowButton(modifier: Modifier, tintColor: Color, onReport: (() -> Unit)?, options: List<OverflowMenuOption>) =
        MoreActionsOverflowButton(modifier, tintColor, null, options)
}
