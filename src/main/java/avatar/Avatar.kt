package avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import flipboard.core.R

/**
 * A person's round avatar of [imageSize]: the image at [imageUrl], drawn over a circle of
 * [fallbackBackgroundColor] that shows the first letter of [fallbackText] while there is no image.
 * [onClick], when given, runs on a tap.
 */
@Composable
fun Avatar(
    imageSize: Dp,
    fallbackText: String,
    imageUrl: String?,
    fallbackBackgroundColor: Color,
    onClick: (() -> Unit)? = null,
) {
    var modifier = Modifier
        .size(imageSize)
        .clip(CircleShape)
        .background(fallbackBackgroundColor)
    if (onClick != null) {
        modifier = modifier.clickable { onClick() }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = fallbackText.trim().take(1).uppercase(),
            color = Color.White,
            fontSize = (imageSize.value / 2).sp,
        )
        if (!imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = fallbackText,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(imageSize),
            )
        }
    }
}

/** The avatar of [authorName] at [size], from [authorAvatarUrl]. */
@Composable
fun Avatar(size: Dp, authorName: String?, authorAvatarUrl: String?) =
    Avatar(
        imageSize = size,
        fallbackText = authorName ?: "",
        imageUrl = authorAvatarUrl,
        fallbackBackgroundColor = colorResource(id = R.color.gray_lightest),
    )
