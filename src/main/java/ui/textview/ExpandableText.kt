package ui.textview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Text cut to [maxLines] lines with a [showMoreString] label under it that opens it in full, and a
 * [showLessString] label that closes it again; no label shows when the text fits. Taps on the text
 * report their character offset to [onClickCallback]; opening the text also calls
 * [onShowMoreClick].
 */
@Composable
fun expandableTextAnnotated(
    content: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color,
    textPadding: Dp? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int,
    showMoreString: String,
    showLessString: String,
    isExpanded: Boolean = false,
    onClickCallback: (Int) -> Unit = {},
    onShowMoreClick: (() -> Unit)? = null,
) {
    val expanded = remember { mutableStateOf(isExpanded) }
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val textStyle = style.copy(
        color = color,
        lineHeight = if (lineHeight == TextUnit.Unspecified) style.lineHeight else lineHeight,
    )
    Column(modifier = textPadding?.let { modifier.padding(it) } ?: modifier) {
        BasicText(
            content,
            Modifier.pointerInput(content, onClickCallback) {
                detectTapGestures { position ->
                    layoutResult.value?.let { onClickCallback(it.getOffsetForPosition(position)) }
                }
            },
            style = textStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded.value) Int.MAX_VALUE else maxLines,
            onTextLayout = { layoutResult.value = it },
        )
        val overflows = layoutResult.value?.hasVisualOverflow == true
        if (expanded.value || overflows) {
            BasicText(
                if (expanded.value) showLessString else showMoreString,
                Modifier.clickable {
                    expanded.value = !expanded.value
                    if (expanded.value) onShowMoreClick?.invoke()
                },
                style = textStyle.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * [expandableTextAnnotated] for plain text, with the labels [moreText] and [lessText].
 */
@Composable
fun expandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    moreText: String,
    lessText: String,
) = expandableTextAnnotated(
    content = AnnotatedString(text),
    modifier = modifier,
    style = style,
    color = color,
    maxLines = maxLines,
    showMoreString = moreText,
    showLessString = lessText,
)
