package app.mentions

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.feed.MentionsString
import com.flipboard.data.models.Mention
import com.flipboard.ui.core.R
import ui.textview.FontFamilies
import ui.textview.expandableTextAnnotated

/**
 * Displays text containing mentions and reports clicks on them.
 *
 * Clicks on a mention call [onMentionSelected]; clicks elsewhere in the text call [onOffsetClick].
 * When [expandable] is set and [maxLines] is limited, the text gets more/less buttons.
 *
 * @param modifier Modifier to be applied to the layout holding the text
 * @param mentionsString A [MentionsString] containing the text and its mentions
 * @param onMentionSelected Called when a mention is clicked, with the selected [Mention]
 * @param style Base text style (default: labelMedium)
 * @param color Base text color (default: text_primary)
 * @param overflowStyle How to handle text overflow (default: Ellipsis)
 */
@Composable
fun TextWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionsString,
    onMentionSelected: (Mention) -> Unit,
    style: TextStyle = FontFamilies.HeadingTextStyles.labelMedium,
    color: Color = colorResource(R.color.text_primary),
    textPadding: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflowStyle: TextOverflow = TextOverflow.Ellipsis,
    lineHeight: TextUnit = TextUnit.Unspecified,
    expandable: Boolean = false,
    isExpanded: Boolean = false,
    onOffsetClick: ((Int) -> Unit)? = null,
    onShowMoreClick: (() -> Unit)? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    selectable: Boolean = false,
) {
    val annotatedString = buildAnnotatedString(
        text = buildMentions(mentionsString),
        style = style,
        mentionColor = color,
        textColor = color,
    )

    // a click on a mention selects it, any other click reports its offset
    val onTextClick = remember(onMentionSelected, annotatedString, mentionsString, onOffsetClick) {
        { offset: Int ->
            val isMOffset = isMentionOffset(
                annotatedString = annotatedString,
                offset = offset,
                mentions = mentionsString.mentions.toList(),
                onMentionSelected = { onMentionSelected(it) }
            )
            // isMentionOffset reports a hit through onMentionSelected itself; onOffsetClick only
            // hears about taps outside every mention.
            if (!isMOffset) {
                onOffsetClick?.invoke(offset)
            }
        }
    }

    SelectableIf(selectable) { Column(modifier = modifier) {
        // Int.MAX_VALUE means no line limit, so there is nothing to collapse and the plain text
        // path is used even when expandable is set.
        if (expandable && maxLines != Int.MAX_VALUE) {
            // if we are expandable we will use the TextView that supports it.
            val expandedText = stringResource(id = flipboard.core.R.string.more_button)
            val collapsedText = stringResource(id = flipboard.core.R.string.less_button)
            // This path takes no tap modifier; the expandable text reports offsets through
            // onClickCallback, which feeds the same mention check.
            expandableTextAnnotated(
                content = annotatedString,
                modifier = Modifier,
                style = style.copy(color = color),
                color = color,
                textPadding = textPadding,
                lineHeight = lineHeight,
                maxLines = maxLines,
                showMoreString = expandedText,
                showLessString = collapsedText,
                isExpanded = isExpanded,
                onClickCallback = { offset -> onTextClick(offset) },
                onShowMoreClick = onShowMoreClick
            )
        } else {
            // holds the last layout so taps can be mapped to text offsets
            val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
            // Keying on onTextClick restarts the tap detector whenever the handler changes, so
            // taps never reach a lambda holding old mentions or callbacks.
            val finalModifier = Modifier.pointerInput(onTextClick) {
                // Taps that arrive before the first layout is stored are dropped, because there is
                // no layout yet to turn a position into a text offset.
                detectTapGestures { tapOffset ->
                    layoutResult.value?.let { layoutResult ->
                        onTextClick(layoutResult.getOffsetForPosition(tapOffset))
                    }
                }
            }
            // Each new layout is stored before it is forwarded, so taps are mapped against the
            // current line breaks and truncation.
            BasicText(
                annotatedString,
                finalModifier,
                style = style.copy(color = color),
                overflow = overflowStyle,
                maxLines = maxLines,
                onTextLayout = {
                    layoutResult.value = it
                    onTextLayout?.invoke(it)
                }
            )
        }
    }
}
}

/** Lets the user select and copy the text when [selectable]. */
@Composable
private fun SelectableIf(selectable: Boolean, content: @Composable () -> Unit) =
    if (selectable) SelectionContainer(content = content) else content()
