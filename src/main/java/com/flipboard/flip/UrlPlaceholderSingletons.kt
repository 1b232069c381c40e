package com.flipboard.flip

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R

/**
 * Holds the composable lambda that shows the browser URL placeholder text.
 */
internal object UrlPlaceholderSingletons {
    val composable: @Composable () -> Unit = {
        Text(
            stringResource(R.string.flip_compose_browser_url_placeholder_text),
            style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp)
        )
    }
}
