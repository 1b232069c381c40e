package buttons

import androidx.annotation.DrawableRes
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import ui.textview.FontFamilies

/**
 * A borderless button showing [text] in [textColor].
 */
@Composable
fun ButtonXO(
    onClick: () -> Unit,
    text: String,
    textColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text = text, color = textColor, style = FontFamilies.ButtonTextStyles.buttonMedium)
    }
}

/**
 * An icon button showing [imageVector] tinted [tint].
 */
@Composable
fun IconButtonXO(
    imageVector: ImageVector,
    onClick: () -> Unit,
    tint: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(imageVector = imageVector, contentDescription = contentDescription, tint = tint)
    }
}

/**
 * An icon button showing the drawable [iconRes] tinted [tint].
 */
@Composable
fun ResourceIconButtonXO(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    tint: Color,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(painter = painterResource(iconRes), contentDescription = contentDescription, tint = tint)
    }
}
