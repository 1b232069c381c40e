package app.ui.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

/**
 * An icon button with the drawable [icon]; [iconModifier] sizes or pads the icon inside the button
 * and a positive [alpha] fades the whole button (a dimmed, unavailable action). An alpha of 0 sets
 * no fading, so the icon shows as drawn (a liked heart in its own colours).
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
    androidx.compose.material.IconButton(onClick = onClick, modifier = if (alpha > 0f) modifier.alpha(alpha) else modifier) {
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
