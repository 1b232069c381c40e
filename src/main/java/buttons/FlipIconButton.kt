package buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * A round icon button: [icon] of [iconSize] drawn in [textColor] on a circle of [iconColor].
 */
@Composable
fun FlipIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    iconColor: Color,
    iconSize: Dp,
    textColor: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    IconButton(onClick = onClick, modifier = modifier.background(iconColor, CircleShape)) {
        Icon(imageVector = icon, contentDescription = contentDescription, tint = textColor, modifier = Modifier.size(iconSize))
    }
}
