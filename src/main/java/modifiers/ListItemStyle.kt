package modifiers

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A full-width row of the custom feed lists: inset like the source grids around it (16dp at the
 * sides, 4dp between rows).
 */
fun Modifier.listItemStyle(): Modifier = this.padding(horizontal = 16.dp, vertical = 4.dp)
