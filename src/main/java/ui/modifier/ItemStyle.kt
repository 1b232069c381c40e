package ui.modifier

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The common style of a custom feed source chip: at least as tall as its 32dp loading placeholder.
 * A size set before it (a magazine tile's 96dp) wins.
 */
fun Modifier.itemStyle(): Modifier = this.defaultMinSize(minHeight = 32.dp)
