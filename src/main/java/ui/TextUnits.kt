package ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** A text size of this many dp: it does not grow with the user's font scale. */
val Int.textDp: TextUnit
    @Composable
    get() = with(LocalDensity.current) { this@textDp.dp.toSp() }
