/*
 * Holds reusable composable lambdas for the magazine info dialog: a 16 dp spacer for lazy lists,
 * and texts that show the are_you_sure string. Because they live in an object, each lambda is
 * created once and the same instance is reused.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height

import androidx.compose.foundation.lazy.LazyItemScope

import androidx.compose.material.Text

import androidx.compose.runtime.Composable

import androidx.compose.ui.Modifier

import androidx.compose.ui.res.stringResource

import androidx.compose.ui.unit.dp

import flipboard.core.R

object MagazineInfoDialogSingletons {
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val areYouSureText: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }

    /**
     * Draws the same are_you_sure string as areYouSureText.
     */
    val areYouSureTextAlt: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }
}
