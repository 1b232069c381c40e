package buttons

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.ui.button.FLButtonDefaults
import ui.textview.FontFamilies

/**
 * Style of text buttons.
 */
object AppButtonDefaults {
    val textButtonStyle: TextStyle
        get() = FontFamilies.ButtonTextStyles.buttonMedium
}

/**
 * A filled button; while [isLoading] it shows a small progress circle instead of the text.
 */
@Composable
fun FLButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.filledButtonColors,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled && !isLoading, colors = colors) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text = text, style = FontFamilies.ButtonTextStyles.buttonMedium)
        }
    }
}

/**
 * A compact rounded button for inline actions (SET, EDIT, ADD).
 */
@Composable
fun FLSmallButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.filledButtonColors,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        shape = RoundedCornerShape(50),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text = text, style = FontFamilies.ButtonTextStyles.buttonSmall)
    }
}

/**
 * A text-only button; while [isLoading] it shows a small progress circle instead of the text.
 */
@Composable
fun FLTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    style: TextStyle = AppButtonDefaults.textButtonStyle,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled && !isLoading, colors = FLButtonDefaults.textButtonColors) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text = text, style = style)
        }
    }
}

/**
 * An icon button tinted with [tint].
 */
@Composable
fun FLIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(imageVector = icon, contentDescription = contentDescription, tint = tint)
    }
}

@Composable
fun AppButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, isLoading: Boolean = false, enabled: Boolean = true) =
    FLButton(text, onClick, modifier, isLoading, enabled)

@Composable
fun AppTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, style: TextStyle = AppButtonDefaults.textButtonStyle) =
    FLTextButton(text, onClick, modifier, style = style)

@Composable
fun AppIconButton(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    FLIconButton(icon, onClick, modifier, tint)
