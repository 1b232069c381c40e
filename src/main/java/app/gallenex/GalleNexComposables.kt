/*
 * Supplies two fixed composable lambdas, a title and a description, both drawn from string
 * resources in the tertiary text color. Callers fetch them through the getters and invoke them
 * inside their own composition.
 */
package app.gallenex

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import ui.textview.FontFamilies
import java.util.Locale

object GalleNexComposables {

    /**
     * Uppercasing with Locale.ROOT keeps the result independent of the device locale's casing
     * rules.
     */
    private val renderTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.magazine_title).uppercase(Locale.ROOT),
            color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
            style = FontFamilies.BodyTextStyles.bodyLarge
        )
    }

    private val renderDescription: @Composable () -> Unit = {
        Text(
            stringResource(R.string.magazine_description),
            color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
            style = FontFamilies.HeadingTextStyles.labelSmall
        )
    }

    fun getTitleComposable() = renderTitle

    fun getDescriptionComposable() = renderDescription
}
