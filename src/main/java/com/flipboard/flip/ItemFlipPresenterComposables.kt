package com.flipboard.flip

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Composable lambdas from ItemFlipPresenter.kt
 */
object ItemFlipPresenterComposables {

    // Header title text
    val headerLambda: @Composable () -> Unit = {
        // Header text comes from confirm_email_header_title; every other argument to Text keeps
        // its default.
        Text(stringResource(R.string.confirm_email_header_title))
    }
}
