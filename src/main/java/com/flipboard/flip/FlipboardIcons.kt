package com.flipboard.flip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icons of the flip screens' bars.
 */
object FlipboardIcons {
    /** Back. */
    val ArrowThick: ImageVector = Icons.Filled.ArrowBack

    /** Clear or close. */
    val CloseThin: ImageVector = Icons.Filled.Close

    /** Confirm. */
    val CheckmarkFill: ImageVector = Icons.Filled.Check
}
