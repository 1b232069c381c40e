package testing

import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** The Compose nodes under [root], each with the text it shows. */
fun composeTexts(root: View): List<Pair<SemanticsNode, String>> =
    views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
        .map { it to (it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") ?: "") }

private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

fun showsText(root: View, text: String): Boolean = composeTexts(root).any { it.second == text }

/** Clicks the clickable Compose node that shows [text] or holds it. */
fun clickText(root: View, text: String) {
    var node: SemanticsNode? = composeTexts(root).first { it.second == text }.first
    while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Types [text] into the first Compose text field under [root]. */
fun typeText(root: View, text: String) {
    composeTexts(root).first { it.first.config.contains(SemanticsActions.SetText) }.first.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}
