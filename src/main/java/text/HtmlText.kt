package text

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.fromHtml

/**
 * Text given as HTML; links in it open when tapped.
 */
@Composable
fun HtmlText(html: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) {
    val text = remember(html) { AnnotatedString.fromHtml(html) }
    Text(text = text, modifier = modifier, style = style)
}
