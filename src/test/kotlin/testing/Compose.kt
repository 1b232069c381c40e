package testing

import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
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

/**
 * The Compose nodes under [root], merged as a screen reader reads them (a button holds its label's text), laid out
 * first: Compose measures and lays out what changed as it draws, which Robolectric doesn't do, and a LazyColumn
 * composes its rows while it is measured, so rows added after the first layout would never show.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun nodes(root: View): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return views(root).filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
}

/** What a node shows: its texts, its field's text and its content descriptions. */
fun SemanticsNode.text(): String = (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

/** The innermost node under [root] whose text contains [text] and, unless not [clickable], that can be tapped. */
fun node(root: View, text: String, clickable: Boolean = true): SemanticsNode? = nodes(root)
    .filter { text in it.text() && (!clickable || it.config.getOrNull(SemanticsActions.OnClick) != null) }.lastOrNull()

/** Taps the node showing [text], once it shows. */
fun tap(root: View, text: String) {
    var n: SemanticsNode? = null
    await { n = node(root, text); n != null }
    tap(n!!)
}

/** Types [value] into the [index]th text field under [root] (counted from the last when negative), once it shows. */
fun type(root: View, value: String, index: Int = 0) {
    var n: SemanticsNode? = null
    await { n = nodes(root).filter { it.config.getOrNull(SemanticsActions.SetText) != null }.let { it.getOrNull(if (index < 0) it.size + index else index) }; n != null }
    n!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
}

/** Whether the node is enabled (Compose marks a disabled control with the Disabled property). */
fun SemanticsNode.enabled(): Boolean = config.getOrNull(SemanticsProperties.Disabled) == null

/** The tappable nodes under [root] that show no text (icon buttons), in the order they are laid out in the tree. */
fun icons(root: View): List<SemanticsNode> = nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.text().isEmpty() }

/** Taps [node]. */
fun tap(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
}
