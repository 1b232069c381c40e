package avatars

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.images.UserAvatar

/**
 * A user's round avatar with a thin border; the name's placeholder shows until the image loads.
 */
@Composable
fun FLAvatar(
    size: Dp,
    name: String,
    imageUrl: String?,
    onClick: (() -> Unit)?,
    borderColor: Color,
    modifier: Modifier = Modifier,
) = UserAvatar(
    size = size,
    userDisplayName = name,
    imageUrl = imageUrl,
    modifier = modifier.border(1.dp, borderColor, CircleShape),
    onClick = onClick,
)
