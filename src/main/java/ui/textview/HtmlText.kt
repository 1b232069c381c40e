package ui.textview

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.sp

/**
 * Text given as HTML, in the size (sp) and colour given; links in it open when tapped.
 */
@Composable
fun htmlText(html: String, fontSize: Int, color: Color, modifier: Modifier = Modifier) {
    val text = remember(html) { AnnotatedString.fromHtml(html) }
    Text(text = text, modifier = modifier, color = color, fontSize = fontSize.sp)
}
