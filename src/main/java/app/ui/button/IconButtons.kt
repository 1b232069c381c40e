package app.ui.button

import androidx.annotation.DrawableRes
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource

/**
 * A tappable icon drawn in [color].
 */
@Composable
fun IconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    androidx.compose.material.IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(imageVector = imageVector, contentDescription = null, tint = color)
    }
}

/**
 * A tappable icon from a drawable resource, drawn in [color].
 */
@Composable
fun IconButton(
    @DrawableRes drawable: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    androidx.compose.material.IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(painter = painterResource(drawable), contentDescription = null, tint = color)
    }
}

/** The name some screens give the drawable [IconButton]. */
@Composable
fun DrawableIconButton(@DrawableRes drawable: Int, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Color.Unspecified) =
    IconButton(drawable, onClick, modifier, color)

/** The icon buttons of the magazine editor's top bar. */
@Composable
fun CreateMagazineIconButton(icon: ImageVector, onClick: () -> Unit, color: Color = Color.Unspecified, enabled: Boolean = true) =
    IconButton(icon, onClick, color = color, enabled = enabled)

/** An icon button with the icon [vector] tinted [tint]. */
@Composable
fun iconButtonVector(vector: ImageVector, onClick: () -> Unit, tint: Color = Color.Unspecified, enabled: Boolean = true, modifier: Modifier = Modifier) =
    IconButton(vector, onClick, modifier, tint, enabled)
