package app.mentions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.feed.CommentMenuState
import app.feed.MentionsString
import com.flipboard.data.models.Mention

/** The tag of the annotation that marks a mention's text; the annotation's item is its id. */
private const val MENTION_TAG = "mention"

/**
 * The text of [mentionsString] with the range each mention stands in.
 */
class MentionRanges(val text: String, val ranges: List<Pair<Mention, IntRange>>)

fun mentionRanges(mentionsString: MentionsString): MentionRanges =
    MentionRanges(mentionsString.text, mentionsString.mentionRanges)

fun buildMentions(mentionsString: MentionsString): MentionRanges = mentionRanges(mentionsString)

/**
 * The shown text: [textColor] throughout, each mention bold in [mentionColor] and annotated with
 * its id, so a tap can be traced back to it ([isMentionOffset]).
 */
fun buildAnnotatedString(text: MentionRanges, style: TextStyle, mentionColor: Color, textColor: Color): AnnotatedString =
    AnnotatedString.Builder().apply {
        append(text.text)
        addStyle(style.toSpanStyle().copy(color = textColor), 0, text.text.length)
        text.ranges.forEach { (mention, range) ->
            addStyle(SpanStyle(color = mentionColor, fontWeight = FontWeight.Bold), range.first, range.last + 1)
            addStringAnnotation(MENTION_TAG, mention.id, range.first, range.last + 1)
        }
    }.toAnnotatedString()

/**
 * The text field's text: [primaryTextColor] throughout, mentions as bold chips in
 * [chipHighlightColor]. The text stays as typed, character for character, so the field's offsets
 * still hold. A mention only enters the text from a chosen suggestion, so none is marked in
 * [chipErrorHighlightColor].
 */
fun buildMentionsAnnotatedString(
    text: MentionRanges,
    style: TextStyle,
    chipHighlightColor: Color,
    primaryTextColor: Color,
    chipErrorHighlightColor: Color,
): AnnotatedString = buildAnnotatedString(text, style, chipHighlightColor, primaryTextColor)

/**
 * True when [offset] falls in a mention of [annotatedString]; that mention (found in [mentions] by
 * id) is then handed to [onMentionSelected].
 */
fun isMentionOffset(
    annotatedString: AnnotatedString,
    offset: Int,
    mentions: List<Mention>,
    onMentionSelected: (Mention) -> Unit,
): Boolean {
    val annotation = annotatedString.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull() ?: return false
    val mention = mentions.firstOrNull { it.id == annotation.item } ?: return false
    onMentionSelected(mention)
    return true
}

/**
 * A comment's text with tappable mentions.
 */
@Composable
fun composeTextWithMentions(modifier: Modifier, menuState: CommentMenuState, onMentionSelected: (Mention) -> Unit) =
    TextWithMentions(modifier = modifier, mentionsString = menuState.mentionsString, onMentionSelected = onMentionSelected)
