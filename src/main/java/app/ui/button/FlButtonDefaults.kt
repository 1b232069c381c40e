/*
 * Supplies Material button color sets, built from app color resources, for outlined, filled,
 * unselected and text buttons. Each property has a composable getter, so it must be read inside
 * composition, and it resolves colorResource again on every read, so it follows the current
 * resources. Disabled states reuse the enabled color with ContentAlpha.disabled as the alpha.
 * primaryColors and secondaryColors return the filled and unselected sets.
 */
package app.ui.button

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

internal object FLButtonDefaults {

    val outlineButtonColors: ButtonColors
        @Composable
        get() {
            // The background stays transparent, and only the content takes brand red, faded by
            // ContentAlpha.disabled when disabled.
            return ButtonDefaults.outlinedButtonColors(
                backgroundColor = Color.Transparent,
                contentColor = colorResource(R.color.brand_red),
                disabledContentColor = colorResource(R.color.brand_red).copy(alpha = ContentAlpha.disabled),
            )
        }

    val filledButtonColors: ButtonColors
        @Composable
        get() {
            // Red fill with white content, and both the fill and the content fade to
            // ContentAlpha.disabled when disabled.
            return ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.brand_red),
                contentColor = colorResource(R.color.white),
                disabledBackgroundColor = colorResource(R.color.brand_red).copy(alpha = ContentAlpha.disabled),
                disabledContentColor = colorResource(R.color.white).copy(alpha = ContentAlpha.disabled),
            )
        }

    val unselectedButtonColors: ButtonColors
        @Composable
        get() {
            return ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.surface_secondary),
                contentColor = colorResource(R.color.gray45),
                disabledBackgroundColor = colorResource(R.color.surface_secondary).copy(alpha = ContentAlpha.disabled),
                disabledContentColor = colorResource(R.color.gray45).copy(alpha = ContentAlpha.disabled),
            )
        }

    val textButtonColors: ButtonColors
        @Composable
        get() {
            return ButtonDefaults.textButtonColors(
                contentColor = colorResource(R.color.brand_red),
                disabledContentColor = colorResource(R.color.brand_red).copy(alpha = ContentAlpha.disabled),
            )
        }

    val textButtonColorsPrimaryText: ButtonColors
        @Composable
        get() {
            // Disabled content starts from text_secondary rather than text_primary and is then
            // faded.
            return ButtonDefaults.textButtonColors(
                contentColor = colorResource(R.color.text_primary),
                disabledContentColor = colorResource(R.color.text_secondary).copy(alpha = ContentAlpha.disabled),
            )
        }

    // Called by these names from the custom feed pages.
    @Composable fun primaryColors(): ButtonColors = filledButtonColors
    /**
     * Primary maps to the filled set and secondary maps to the unselected set, and each call reads
     * its getter again.
     */
    @Composable fun secondaryColors(): ButtonColors = unselectedButtonColors
}
