package app.ui.images

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.gif.AnimatedImageDecoder

@Composable
fun AsyncImageGif(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1.0f,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality
) {
    // A dedicated image loader whose component registry is extended before use
    val context = LocalContext.current
    // The GIF decoder is added to the builder before build() is taken from it and handed to the loader, so
    // it reaches this loader only because of this order.
    val componentRegistryBuilder = ComponentRegistry.Builder()
    componentRegistryBuilder.add(AnimatedImageDecoder.Factory())
    val imageLoader = ImageLoader.Builder(context)
        .components(componentRegistryBuilder.build())
        .build()

    // Every argument passes straight through except clipToBounds, which is always false here.
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        transform = transform,
        onState = onState,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = filterQuality,
        clipToBounds = false
    )
}

/**
 * A feed icon image view, generating a square image with rounded corners.
 * The placeholder icon is shown when the icon URL is null; otherwise a badge with a possible dot is added.
 *
 * @param size               - The dimension of the square.
 * @param iconUrl            - The URL of the icon (can be null).
 * @param modifier           - Modifier for the composable.
 * @param placeholderRes     - The resource ID of the placeholder drawable.
 *
 * @param tint               - The color of the icon tint.
 * @param dotColor           - The image dot color.
 * @param iconBackgroundColor       - The icon background color.
 * @param iconDotColor       - The inner dot background color.
 * @param iconStrokeWidth       - The icon stroke size.
 *
 * @param isSelected         - Applies selected background color.
 * @param onClick            - The onClick listener.
 */
@Composable
fun FeedIconWithBadge(
    size: Dp,
    iconUrl: String?,
    modifier: Modifier = Modifier,
    placeholderRes: Int,
    tint: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    dotColor: Color? = null,
    iconBackgroundColor: Color = colorResource(com.flipboard.ui.core.R.color.divider_primary),
    iconDotColor: Color = colorResource(com.flipboard.ui.core.R.color.divider_primary),
    iconStrokeWidth: Dp = 1.5.dp,
    isSelected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val sizeIn = size
    val shapeCurved = RoundedCornerShape(4.dp)

    // icons set
    val placeholder = painterResource(id = placeholderRes)

    // The outer box has no modifier. It is sized by its children, and the badge aligns against the
    // icon box.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // clip comes before background, so the fill is cut to the 4.dp rounded corners. The
        // caller's modifier is applied to this inner box, not to the outer one.
        var iconParentBoxModifier = modifier
            .size(sizeIn)
            .clip(shapeCurved)
            .background(if (isSelected) Color.Transparent else iconBackgroundColor)
        // clickable is added after clip, so its indication stays inside the rounded shape. With a
        // null onClick the box takes no clicks.
        onClick?.let { iconParentBoxModifier = iconParentBoxModifier.clickable { it() } }

        Box(
            modifier = iconParentBoxModifier,
            contentAlignment = Alignment.TopStart
        ) {
            if (iconUrl != null) {
                // The same painter serves as placeholder and error, so a failed load looks the
                // same as one still loading.
                val iconPlaceholder = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
                // The image is size minus twice the stroke, e.g. 40.dp - 2 * 1.5.dp = 37.dp. This
                // leaves a 1.5.dp ring of background on each side.
                AsyncImage(
                    model = iconUrl,
                    contentDescription = "feed Icon Image",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shapeCurved)
                        .size((sizeIn - iconStrokeWidth * 2)),
                    placeholder = iconPlaceholder,
                    error = iconPlaceholder,
                )
            } else {
                Icon(
                    painter = placeholder,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shapeCurved)
                        .size((sizeIn - iconStrokeWidth * 2)),
                    tint = tint
                )
            }
        }
        // The corner badge appears only when there is a URL. With a null URL the placeholder
        // already fills the main box. The badge is 0.45 of size, e.g. 40.dp gives 18.dp, with a
        // 15.dp icon inside at the default stroke.
        if (iconUrl != null) {
            Box(
                modifier = modifier
                    .align(Alignment.BottomEnd)
                    .size((sizeIn.times(0.45f)))
                    .clip(shapeCurved)
                    .background(iconDotColor),
                contentAlignment = Alignment.TopStart
            ) {
                Icon(
                    painter = placeholder,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size((sizeIn.times(0.45f) - iconStrokeWidth * 2))
                        .drawBehind {
                            // With a null dotColor nothing is drawn behind the icon. Otherwise the
                            // rounded rect fills the icon's bounds under the tinted painter.
                            dotColor?.let {
                                drawRoundRect(
                                    color = it,
                                    cornerRadius = CornerRadius(4.dp.toPx())
                                )
                            }
                        },
                    tint = tint
                )
            }
        }
    }
}

/**
 * custom composable  of avatar
 *
 * @param size               - The dimension of the square.
 * @param userDisplayName    - The user name to generate the placeholder.
 * @param imageUrl           - The URL of the image (can be null).
 *
 * @param modifier           - Modifier for the composable.
 * @param iconBackgroundColor  - background color.
 * @param iconStrokeWidth      - The icon stroke size.
 * @param isSelected           - Applies selected background color.
 *
 * @param onClick              - The onClick listener.
 */
@Composable
fun UserAvatar(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,

    iconBackgroundColor: Color = colorResource(com.flipboard.ui.core.R.color.divider_primary),
    iconStrokeWidth: Dp = 1.5.dp,
    isSelected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val sizeDp = size
    val cachedIcon = CircleShape
    // One painter built from the name and size serves as both placeholder and error.
    val placeholder = AvatarPlaceholder.painter(
        name = userDisplayName,
        sizeDp = size
    )
    // clip precedes background, so the fill and any click indication stay inside the circle.
    var boxModifier = modifier
        .clip(cachedIcon)
        .size(sizeDp)
        .background(if (isSelected) Color.Transparent else iconBackgroundColor)
    onClick?.let { boxModifier = boxModifier.clickable { it() } }
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = imageUrl,
            contentDescription = userDisplayName,
            modifier = Modifier
                .clip(cachedIcon)
                .size((sizeDp - iconStrokeWidth * 2)),
            placeholder = placeholder,
            error = placeholder,
        )
    }
}

/**
 * custom composable  of avatar with badge
 *
 * @param size               - The dimension of the square.
 * @param userDisplayName    - The user name to generate the placeholder.
 * @param imageUrl           - The URL of the image (can be null).
 *
 * @param modifier           - Modifier for the composable.
 * @param badgeText            - Badge image model, loaded as an image.
 * @param badgeIcon            - Badge image, used when there is no badge model.
 * @param badgeIconColor     - The badge tint.
 * @param innerBadgeBackgroundColor  - badge background color.
 * @param iconBackgroundColor  - background color.
 * @param iconStrokeWidth      - The icon stroke size.
 * @param isSelected           - Applies selected background color.
 *
 * @param onClick              - The onClick listener.
 */
@Composable
fun UserAvatarWithBadge(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,

    badgeText: String? = null,
    badgeIcon: Painter? = null,
    badgeIconColor: Color = Color.Unspecified,
    innerBadgeBackgroundColor: Color? = null,

    iconBackgroundColor: Color = colorResource(com.flipboard.ui.core.R.color.divider_primary),
    iconStrokeWidth: Dp = 1.5.dp,
    isSelected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val sizeDp = size
    val cachedIcon = CircleShape
    // This is the inset taken on both sides together, e.g. 1.5.dp stroke gives 3.dp, so a 40.dp
    // avatar shows a 37.dp image.
    val borderTeaWidth = iconStrokeWidth * 2
    val placeholder = AvatarPlaceholder.painter(
        name = userDisplayName,
        sizeDp = size
    )
    var boxModifier = modifier
        .size(sizeDp)
        .clip(cachedIcon)
        .background(if (isSelected) Color.Transparent else iconBackgroundColor)
    onClick?.let { boxModifier = boxModifier.clickable { it() } }
    // The unmodified outer box lets the badge align to the avatar's corner rather than to the
    // caller's modifier.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = imageUrl,
                contentDescription = userDisplayName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(cachedIcon)
                    .size((sizeDp - borderTeaWidth)),
                placeholder = placeholder,
                error = placeholder,
            )
        }

        // && binds tighter than ||, so this reads badgeText != null || (badgeIcon != null &&
        // innerBadgeBackgroundColor != null). It matches the two branches below. A badgeIcon
        // without innerBadgeBackgroundColor shows no badge at all.
        if (badgeText != null || badgeIcon != null && innerBadgeBackgroundColor != null) {
            Box(
                modifier = modifier
                    .align(Alignment.BottomEnd)
                    .size((sizeDp.times(0.45f)))
                    .clip(cachedIcon)
                    .background(iconBackgroundColor),
                contentAlignment = Alignment.TopStart
            ) {
                // badgeText wins when both it and badgeIcon are given.
                if (badgeText != null) {
                    // No size is set here. The image fills the 0.45 box minus iconStrokeWidth
                    // padding on each side, e.g. 18.dp - 3.dp = 15.dp.
                    AsyncImage(
                        model = badgeText,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(iconStrokeWidth)
                            .clip(cachedIcon)
                    )
                } else if (badgeIcon != null && innerBadgeBackgroundColor != null) {
                    Icon(
                        painter = badgeIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size((sizeDp.times(0.45f) - borderTeaWidth))
                            .drawBehind {
                                // The circle fills the icon's own bounds and is drawn under the
                                // tinted badge painter.
                                drawCircle(
                                    color = innerBadgeBackgroundColor
                                )
                            },
                        tint = badgeIconColor
                    )
                }
            }
        }
    }
}

/**
 * The user's avatar ([UserAvatarWithBadge] without a badge) at [sizeDp].
 */
@Composable
fun AvatarImageWithUserBadge(sizeDp: Dp, user: String, imageUrl: String?) =
    UserAvatarWithBadge(size = sizeDp, userDisplayName = user, imageUrl = imageUrl)
