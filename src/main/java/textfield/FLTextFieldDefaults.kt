/*
 * Builds Material TextFieldColors from a single tint colour taken from colour resources, with
 * brand red for the error cursor and error label. getColors gives outlined colours, and
 * getColorsNoLineDecoration gives filled colours whose background and non-error indicator lines
 * are transparent. The properties and the two forwarding functions choose a tint and pass it to
 * one of these builders. Each one calls colorResource, so it must be read from inside composition.
 */
package textfield

import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults

import androidx.compose.runtime.Composable

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import com.flipboard.ui.core.R

object FLTextFieldDefaults {
    private const val ZERO = 0

    /**
     * Outlined colours in the tertiary text colour. The getter runs on every read, so each access
     * builds a new TextFieldColors from the current resource value.
     */
    val colorsTertiary: TextFieldColors
        @Composable
        get() = getColors(colorResource(R.color.text_tertiary))

    /**
     * Filled colours with no visible background or underline, in the primary text colour.
     */
    val colorsPrimaryTextField: TextFieldColors
        @Composable
        get() = getColorsNoLineDecoration(colorResource(R.color.text_primary))

    /**
     * The same as colorsPrimaryTextField, but in the tertiary text colour.
     */
    val colorsTertiaryTextField: TextFieldColors
        @Composable
        get() = getColorsNoLineDecoration(colorResource(R.color.text_tertiary))

    // The custom feed pages name the primary and tertiary field colours so.
    @Composable fun defaultColors(): TextFieldColors = colorsPrimaryTextField
    @Composable fun secondaryColors(): TextFieldColors = colorsTertiaryTextField

    /**
     * Outlined colours: tintColor for text, cursor, focused border, label and placeholder; its
     * medium and disabled alphas for the unfocused and disabled states; brand red for errors.
     */
    @Composable
    fun getColors(tintColor: Color): TextFieldColors {
        // Colours not passed here, such as the background and the error placeholder, keep the
        // outlinedTextFieldColors defaults.
        val colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = tintColor,
            cursorColor = tintColor,
            errorCursorColor = colorResource(R.color.brand_red),
            focusedBorderColor = tintColor,
            unfocusedBorderColor = tintColor.copy(alpha = ContentAlpha.medium),
            disabledBorderColor = tintColor.copy(alpha = ContentAlpha.disabled),
            errorBorderColor = colorResource(R.color.brand_red),
            focusedLabelColor = tintColor,
            unfocusedLabelColor = tintColor.copy(alpha = ContentAlpha.medium),
            disabledLabelColor = tintColor.copy(alpha = ContentAlpha.disabled),
            errorLabelColor = colorResource(R.color.brand_red),
            placeholderColor = tintColor,
            disabledPlaceholderColor = tintColor.copy(alpha = ContentAlpha.disabled)
        )
        return colors
    }

    /**
     * The filled counterpart to getColors: the cursor, label and placeholder colours follow the
     * same tint and alpha rules, so the two styles look alike apart from their outline.
     */
    @Composable
    fun getColorsNoLineDecoration(tintColor: Color): TextFieldColors {
        // The background and the focused, unfocused and disabled indicator lines are
        // transparent; the error indicator keeps its default.
        val colors = TextFieldDefaults.textFieldColors(
            textColor = tintColor,
            backgroundColor = Color.Transparent,
            cursorColor = tintColor,
            errorCursorColor = colorResource(R.color.brand_red),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            focusedLabelColor = tintColor,
            unfocusedLabelColor = tintColor.copy(alpha = ContentAlpha.medium),
            disabledLabelColor = tintColor.copy(alpha = ContentAlpha.disabled),
            errorLabelColor = colorResource(R.color.brand_red),
            placeholderColor = tintColor,
            disabledPlaceholderColor = tintColor.copy(alpha = ContentAlpha.disabled)
        )
        return colors
    }
}
