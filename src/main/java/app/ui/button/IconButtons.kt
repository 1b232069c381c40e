package app.ui.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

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

/**
 * An icon button with the drawable [icon]; [iconModifier] sizes or pads the icon inside the button
 * and [alpha] fades the whole button (a dimmed, unavailable action).
 */
@Composable
fun iconButtonResource(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    alpha: Float = 1f,
) {
    androidx.compose.material.IconButton(onClick = onClick, modifier = modifier.alpha(alpha)) {
        Icon(painter = painterResource(icon), contentDescription = null, modifier = iconModifier, tint = tint)
    }
}

/**
 * An icon button of [size] drawing [painter] at [iconSize] in [tint].
 */
@Composable
fun iconButtonWithPainter(painter: Painter, onClick: () -> Unit, size: Dp, iconSize: Dp, tint: Color = Color.Unspecified) {
    androidx.compose.material.IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        Icon(painter = painter, contentDescription = null, modifier = Modifier.size(iconSize), tint = tint)
    }
}
