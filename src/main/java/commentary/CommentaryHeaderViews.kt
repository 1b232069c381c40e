/*
 * Renders Compose headers shown above comments: a linked-item header with an optional thumbnail,
 * title and attribution; a status header with an expandable caption that supports mentions; and an
 * attribution row with a caption, avatar, clickable "flipped by" text, date, reply button and
 * overflow menu. Each composable reads nullable fields of the model passed in and skips any piece
 * whose field is null, so missing data shrinks the layout instead of leaving a gap. The
 * attribution row gets its clickable text from buildAttributionText, which returns null when there
 * is no author name, and then no attribution text is drawn. Colors switch between reverse and
 * regular palettes according to isFlipAttribution and isContextItem.
 */
package commentary

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.MentionsFormatter
import app.mentions.TextWithMentions
import app.ui.button.iconButtonResource
import app.ui.images.UserAvatarWithBadge
import com.flipboard.data.models.Mention
import com.flipboard.ui.core.R
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import time.DateFormatter
import ui.textview.FontFamilies

/**
 * Draws a context item on the reverse surface as a 48dp cropped thumbnail beside a column with the
 * title and the attribution, each cut to one line with an ellipsis. If imageUrl, title and
 * attribution are all null, only the padded background remains.
 */
@Composable
fun ContextItemHeader(contextItem: CommentContextItem) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary_reverse))
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(),
        ) {
            contextItem.imageUrl?.let { imageUrl ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )

                // The spacer sits inside the let, so the 8dp gap appears only when a thumbnail is
                // drawn; without an image the text starts at the padding.
                Spacer(modifier = Modifier.width(8.dp))
            }

            Column(
                verticalArrangement = Arrangement.Center,
            ) {
                contextItem.title?.let { title ->
                    Text(
                        text = title,
                        color = colorResource(R.color.text_primary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FontFamilies.MetaTextStyles.metaMedium
                    )

                    // The 4dp gap below the title is likewise added only when a title exists, so
                    // an attribution on its own sits at the top of the column.
                    Spacer(modifier = Modifier.height(4.dp))
                }

                contextItem.attribution?.let { attribution ->
                    Text(
                        text = attribution,
                        color = colorResource(R.color.text_secondary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FontFamilies.HeadingTextStyles.titleSmall
                    )
                }
            }
        }
    }
}

/**
 * Header for a status-style context item: a caption with tappable mentions, then a gray
 * attribution line. selectable is passed on to the caption, and onMentionSelected receives the
 * Mention that was tapped.
 */
@Composable
fun ContextStatusHeader(
    contextItem: CommentContextItem,
    selectable: Boolean,
    onMentionSelected: (Mention) -> Unit,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(flipboard.core.R.color.note_surface_primary))
            .padding(16.dp),
    ) {
        // MentionsFormatter.format builds the mention string from the caption and sectionLinks;
        // the caption shows up to 5 lines and can expand.
        contextItem.captionText?.let { captionText ->
            TextWithMentions(
                mentionsString = MentionsFormatter.format(captionText, contextItem.sectionLinks),
                onMentionSelected = onMentionSelected,
                style = FontFamilies.MetaTextStyles.metaSmall,
                color = colorResource(R.color.text_primary_reverse),
                maxLines = 5,
                expandable = true,
                selectable = selectable,
            )
        }
        // For a flip attribution both the attribution and its 8dp spacer are left out, so only the
        // caption shows.
        contextItem.attribution?.let { attribution ->
            if (!contextItem.isFlipAttribution) {
                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = attribution,
                    color = colorResource(flipboard.core.R.color.gray_medium_light),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FontFamilies.HeadingTextStyles.titleSmall
                )
            }
        }
    }
}

/**
 * Attribution row for a flip or a comment. The flags on the model choose the colors, showComment
 * and dimCommentIcon control the reply button, and the author's avatar and name both call
 * onClickAuthor.
 */
@Composable
fun FlipAttributionWithCaption(
    flipAttribution: FlipAttribution,
    avatarUrl: String?,
    @DrawableRes placeholderResId: Int?,
    selectable: Boolean,
    showComment: Boolean,
    dimCommentIcon: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // There are three backgrounds: note_surface_primary for a flip on the context item,
    // note_surface_secondary for other flips, and surface_secondary for anything that is not a
    // flip, whatever isContextItem is.
    val backgroundColor = if (flipAttribution.isFlipAttribution) {
        if (flipAttribution.isContextItem) {
            flipboard.core.R.color.note_surface_primary
        } else {
            flipboard.core.R.color.note_surface_secondary
        }
    } else {
        R.color.surface_secondary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(backgroundColor))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // One foreground color is shared by the caption, the attribution text, the reply icon and
        // the overflow button: reverse text on flip backgrounds, regular text otherwise.
        val color = colorResource(
            if (flipAttribution.isFlipAttribution) {
                R.color.text_primary_reverse
            } else {
                R.color.text_primary
            }
        )

        flipAttribution.captionText?.let {
            // The caption shows only when the attribution is not the context item. For a context
            // item, captionText and its 12dp spacer are both skipped here.
            if (!flipAttribution.isContextItem) {
                TextWithMentions(
                    mentionsString = MentionsFormatter.format(it, flipAttribution.sectionLinks),
                    onMentionSelected = onMentionSelected,
                    style = FontFamilies.HeadingTextStyles.titleSmall,
                    color = color,
                    maxLines = 5,
                    expandable = true,
                    selectable = selectable,
                )

                Spacer(
                    modifier = Modifier.height(12.dp),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null display name is passed as an empty string. badgeIcon is painted only when
            // placeholderResId is non-null, and tapping the avatar calls onClickAuthor, the same
            // callback as the author link in the text.
            UserAvatarWithBadge(
                size = 40.dp,
                userDisplayName = flipAttribution.authorDisplayName ?: "",
                imageUrl = flipAttribution.authorAvatarUrl,
                badgeText = avatarUrl,
                badgeIcon = placeholderResId?.let { painterResource(it) },
                innerBadgeBackgroundColor = colorResource(flipboard.core.R.color.white),
                iconBackgroundColor = colorResource(R.color.border_stroke),
                onClick = onClickAuthor,
            )

            Spacer(modifier = Modifier.width(8.dp))

            // weight(1f) gives this column whatever width is left after the avatar, spacers and
            // fixed 32dp buttons, so long attribution text wraps instead of pushing the buttons
            // out of the row.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // spanColor tints only the words between the names: gray_medium_light for flips,
                // text_tertiary otherwise. The names keep the BasicText color below.
                val flipAttrText = buildAttributionText(
                    flipAttribution = flipAttribution,
                    context = LocalContext.current,
                    spanColor = colorResource(
                        if (flipAttribution.isFlipAttribution) {
                            flipboard.core.R.color.gray_medium_light
                        } else {
                            R.color.text_tertiary
                        }
                    ),
                    onClickAuthor = onClickAuthor,
                    onClickMagazine = onClickMagazine,
                )

                // A null result means there is no usable author name, so this line is left out and
                // only the date can appear in the column.
                flipAttrText?.let {
                    BasicText(
                        text = it,
                        style = FontFamilies.BodyTextStyles.bodyMedium.copy(color = color),
                    )
                }

                // The chain gives null when dateCreated is null, and then no date Text is drawn.
                // The date uses its own palette: cta_gray for a flip on the context item,
                // gray_medium_light for other flips, text_tertiary otherwise.
                flipAttribution.dateCreated?.let {
                    DateFormatter.formatDate(it, LocalContext.current, false)
                }?.let {
                    Text(
                        text = it,
                        color = colorResource(
                            if (flipAttribution.isFlipAttribution) {
                                if (flipAttribution.isContextItem) {
                                    flipboard.core.R.color.cta_gray
                                } else {
                                    flipboard.core.R.color.gray_medium_light
                                }
                            } else {
                                R.color.text_tertiary
                            }
                        ),
                        style = FontFamilies.HeadingTextStyles.headlineMedium,
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // dimCommentIcon only lowers the alpha to 0.38. onReplySelect is still passed, so a
            // dimmed button still responds to taps.
            if (showComment) {
                iconButtonResource(
                    modifier = Modifier.size(32.dp),
                    onClick = onReplySelect,
                    icon = flipboard.core.R.drawable.ic_blnc_comment,
                    tint = color,
                    alpha = if (dimCommentIcon) 0.38F else 1.0F,
                )
            }

            // This spacer is outside the if, so the 8dp gap before the overflow button stays even
            // when the reply button is hidden.
            Spacer(modifier = Modifier.width(8.dp))

            // The menu entries come from overflowOptions; onReport is passed as null.
            CommentWidgetViews.moreActionsOverflowButton(
                modifier = Modifier.size(32.dp),
                tintColor = color,
                onReport = null,
                options = overflowOptions
            )
        }
    }
}

/**
 * Builds the "flipped by author in magazine" line with clickable author and magazine names;
 * the text between the two names is tinted with [spanColor]. Falls back to the author name
 * alone when there is no magazine title, and to null when there is no author name.
 */
private fun buildAttributionText(
    flipAttribution: FlipAttribution,
    context: Context,
    spanColor: Color,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
): AnnotatedString? {
    // Both names must be non-blank for the full format. Null or whitespace-only counts as missing,
    // so a blank magazine title falls back to the author-only text, and a blank author gives null.
    return if (!flipAttribution.targetMagazineTitle.isNullOrBlank()
        && !flipAttribution.authorDisplayName.isNullOrBlank()
    ) {
        // getString puts the author name and the magazine title into the localized format, in that
        // order.
        val string = context.getString(
            flipboard.core.R.string.flipped_by_user_in_magazine_format,
            flipAttribution.authorDisplayName,
            flipAttribution.targetMagazineTitle
        )

        val flipBy = buildAnnotatedString {
            append(string)

            // The author link covers the first authorDisplayName.length characters, which lines up
            // with the name only when the format begins with it. In "ab flipped into cd" it covers
            // 0..2.
            addLink(
                clickable = LinkAnnotation.Clickable(tag = "author") { onClickAuthor() },
                start = 0,
                end = flipAttribution.authorDisplayName.length,
            )

            // lastIndexOf picks the later match when the title also appears earlier. With author
            // "cd" and title "cd", "cd flipped into cd" gives 16, not 0.
            val indexMagazine = string.lastIndexOf(flipAttribution.targetMagazineTitle)

            // Tints the text between the author name and the magazine title. The format puts the
            // author first and the title last, so the author's first occurrence and the title's
            // last one bound the range. In the example it spans 2..16, " flipped into ".
            addStyle(
                style = SpanStyle(color = spanColor),
                start = string.indexOf(flipAttribution.authorDisplayName) +
                    flipAttribution.authorDisplayName.length,
                end = indexMagazine,
            )

            // The magazine link runs from the last occurrence of the title to the end of the
            // string, so it assumes the title comes last. In the "ab flipped into cd" example it
            // spans 16..18.
            addLink(
                clickable = LinkAnnotation.Clickable(tag = "magazine") { onClickMagazine() },
                start = indexMagazine,
                end = string.length
            )
        }

        flipBy
    } else if (!flipAttribution.authorDisplayName.isNullOrBlank()) {
        // Author-only fallback: the whole string is the author link, and no tinted span is added.
        val authorClick = buildAnnotatedString {
            append(flipAttribution.authorDisplayName)

            addLink(
                clickable = LinkAnnotation.Clickable(tag = "author") { onClickAuthor() },
                start = 0,
                end = flipAttribution.authorDisplayName.length,
            )
        }

        authorClick
    } else {
        null
    }
}
