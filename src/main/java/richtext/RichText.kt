package richtext

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.feed.MentionsString
import app.mentions.TextWithMentions
import com.flipboard.data.models.Mention

private val HASHTAG = Regex("#\\w+")

/**
 * Text with mentions, at most [maxLines] lines. A tap on a mention calls [onMentionClick]; with
 * [structuredElements], a tap on a hashtag calls [onHashtagClick].
 */
@Composable
fun RichText(
    modifier: Modifier = Modifier,
    text: MentionsString,
    onMentionClick: (Mention) -> Unit,
    style: TextStyle,
    color: Color,
    maxLines: Int = Int.MAX_VALUE,
    structuredElements: Boolean = false,
    onHashtagClick: () -> Unit = {},
) {
    TextWithMentions(
        modifier = modifier,
        mentionsString = text,
        onMentionSelected = onMentionClick,
        style = style,
        color = color,
        maxLines = maxLines,
        onOffsetClick = { offset ->
            if (structuredElements && HASHTAG.findAll(text.text).any { offset in it.range }) {
                onHashtagClick()
            }
        },
    )
}
