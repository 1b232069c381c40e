package com.flipboard.flip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.core.R
import theme.AppTypography

/**
 * Composable lambdas from SelectMagazinesScreen.kt
 */
object SelectMagazinesComposables {

    // Search title text
    val searchTitleLambda: @Composable () -> Unit = {
        // The style is built inline with 14.sp and 20.sp; the text resource is shared with
        // searchIconLambda.
        Text(stringResource(R.string.add_more_search_title), style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
    }

    // Search icon
    val searchIconLambda: @Composable () -> Unit = {
        // add_more_search_title is reused as the icon's content description, so changing that
        // resource affects both lambdas.
        Icon(Icons.Outlined.Search, stringResource(R.string.add_more_search_title), tint = colorResource(com.flipboard.ui.core.R.color.text_primary))
    }

    // No results item
    val noResultsLambda: @Composable LazyItemScope.() -> Unit = {
        // Full-width padded box holding the centered text
        // The box fills the width and is padded by 8.dp; it keeps the default TopStart content
        // alignment while the text uses Center.
        Box(Modifier.fillMaxWidth().padding(8.dp)) {
            Text(
                stringResource(R.string.no_results),
                Modifier.align(Alignment.Center),
                colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                style = AppTypography.Default.textStyle()
            )
        }
    }
}
