/*
 * Renders selectable tiles for five kinds of feed source: domain, magazine, profile, RSS feed and
 * topic. The generic Item extension picks a tile from the source's type and reports taps back as
 * (source, selected) pairs. Each tile keeps its own remembered selection flag, seeded from enabled
 * && selected. A tap flips the flag only when enabled, and the resulting value is always passed to
 * the caller. The flag drives the visuals: a brand-red surface with white text on most tiles, and
 * a fading black outline on magazine tiles.
 */
package customfeed

import ads2.TextLinkifier
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.images.FeedIconWithBadge
import app.ui.images.UserAvatarWithBadge
import coil.compose.AsyncImage
import flipboard.core.R
import ui.modifier.itemStyle
import ui.textview.FontFamilies.HeadingTextStyles
import ui.textview.FontFamilies.LabelTextStyles

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RssFeedItem(
    feedTitle: String,
    feedImage: String?,
    feedSubtitle: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: ((Boolean) -> Unit)
) {
    // Seeded only on this item's first composition, because remember has no keys, so later changes
    // to enabled or selected do not reset it. With enabled false the flag starts false even when
    // selected is true.
    val feedSelectedState = remember { mutableStateOf(enabled && selected ) }

    // Used by both the surface and the badge icon. When disabled, the flag stays put but onClick
    // still fires with its current value. For example, enabled=true and selected=true starts true
    // and a tap reports false, while enabled=false reports false on every tap.
    fun updateSelected() {
        if (enabled) {
            feedSelectedState.value = !feedSelectedState.value
        }

        onClick(feedSelectedState.value)
    }

    // Turning off minimum touch-target enforcement lets the clickable Surface keep its content's
    // size instead of being padded up to Material's minimum interactive size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The background switches between brand red and the secondary surface color. Reading the
        // state here recomposes the tile on each toggle.
        Surface(
            onClick = { updateSelected() },
            modifier = modifier.fillMaxWidth().itemStyle(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(if(feedSelectedState.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            elevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon taps go through the same updateSelected as the surface, so either target
                // toggles and reports the flag.
                FeedIconWithBadge(
                    size = 24.dp,
                    iconUrl = feedImage,
                    placeholderRes = R.drawable.ic_rss_feed,
                    tint = Color.White,
                    iconBackgroundColor = colorResource(R.color.rss_orange),
                    iconDotColor = Color.White,
                    onClick = { updateSelected() }
                )

                Column(modifier = Modifier.padding(start = 8.dp, end = 16.dp)) {
                    // Kept to a single ellipsized line; title and subtitle both turn white against
                    // the red selected background.
                    Text(
                        text = feedTitle,
                        color = if(feedSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LabelTextStyles.labelMediumCaps
                    )

                    // A null subtitle drops the second line entirely, while an empty string still
                    // lays out an empty Text.
                    if (feedSubtitle != null) {
                        Text(
                            text = feedSubtitle,
                            color = if(feedSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = HeadingTextStyles.labelSmall
                        )
                    }
                }
            }
        }
    }

}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileItem(
    profileName: String,
    profileImage: String?,
    modifier: Modifier = Modifier,
    profileSubtitle: String? = null,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: ((Boolean) -> Unit)
) {
    // Same seeding and toggle rules as RssFeedItem: starts as enabled && selected and flips only
    // when enabled.
    val profileSelectedState = remember { mutableStateOf(enabled && selected) }

    fun updateSelected() {
        if (enabled) {
            profileSelectedState.value = !profileSelectedState.value
        }

        onClick(profileSelectedState.value)
    }

    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The 36dp corner radius gives this tile rounded ends. There is no fillMaxWidth here, so
        // the width follows the avatar and the text.
        Surface(
            onClick = { updateSelected() },
            modifier = modifier.itemStyle(),
            shape = RoundedCornerShape(36.dp),
            color = colorResource(if(profileSelectedState.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            elevation = 4.dp
        ) {
            // The avatar has no padding, so it sits flush at the tile's start edge; only the text
            // column is inset.
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatarWithBadge(
                    size = 38.dp,
                    userDisplayName = profileName,
                    imageUrl = profileImage
                )

                Column(modifier = Modifier.padding(start = 4.dp, end = 16.dp)) {
                    Text(
                        text = profileName,
                        color = if(profileSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = LabelTextStyles.labelMediumCaps
                    )

                    if (profileSubtitle != null) {
                        Text(
                            text = profileSubtitle,
                            color = if(profileSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = HeadingTextStyles.labelSmall
                        )
                    }

                }
            }
        }
    }
}

@Composable
fun MagazineItem(
    magazineTitle: String,
    magazineAuthor: String?,
    magazineSubtitle: String?,
    magazineImage: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: ((Boolean) -> Unit)
) {
    // Selection changes no colors on this tile; it only drives the outline overlay below.
    val magazineSelectedState = remember { mutableStateOf(enabled && selected) }

    fun updateSelected() {
        if (enabled) {
            magazineSelectedState.value = !magazineSelectedState.value
        }

        onClick(magazineSelectedState.value)
    }

    // Clicks come from the clickable modifier with a bounded ripple rather than from Surface's
    // onClick. The height is fixed at 96dp, so text that does not fit is limited by maxLines and
    // ellipsis.
    Surface(
        modifier = modifier.height(96.dp).itemStyle().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            onClick = { updateSelected() }
        ),
        elevation = 4.dp
    ) {
        // Children stack in order: the image or gray fill, then the darkened text layer, then the
        // selection outline on top.
        Box (
            modifier = Modifier.fillMaxSize()
        ) {
            // Both null and blank URLs get a plain gray box instead of an image load. Placeholder
            // and error paint the same secondary surface color, so loading and failure look
            // identical.
            if (!magazineImage.isNullOrBlank()) {
                AsyncImage(
                    model = magazineImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.gray_light))
                )
            }

            // This translucent darkening layer covers the whole tile, keeping the white and light
            // gray text readable over any image.
            Column(
                modifier = Modifier.fillMaxSize().background(
                    colorResource(R.color.image_foreground_darkening_gray_40)
                ).padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // The title is uppercased for display and may wrap to two lines before
                // ellipsizing.
                Text(
                    text = magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = LabelTextStyles.labelMediumCaps
                )

                // The author may take up to two lines and the subtitle one; each is skipped when
                // its value is null.
                if(magazineAuthor != null) {
                    Text(
                        text = magazineAuthor,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = HeadingTextStyles.labelSmall,
                    )
                }

                if(magazineSubtitle != null) {
                    Text(
                        text = magazineSubtitle,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = HeadingTextStyles.labelSmall,
                    )
                }
            }

            // Fades the outline in and out over 250ms each way whenever the selection flag flips.
            AnimatedVisibility(
                visible = magazineSelectedState.value,
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                enter = fadeIn(
                    animationSpec = tween(250)
                ),
                exit = fadeOut(
                    animationSpec = tween(250)
                )
            ) {
                // Fills the space the bottom-end-aligned AnimatedVisibility receives and draws a
                // 2dp black border as the selection mark.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.Black)
                )
            }
        }
    }
}

@Composable
fun TopicItem(
    topicName: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: ((Boolean) -> Unit)
) {
    // Same seeding rule as the other tiles: enabled && selected, fixed after the first
    // composition.
    val topicSelectedState = remember { mutableStateOf(enabled && selected) }

    fun updateSelected() {
        if (enabled) {
            topicSelectedState.value = !topicSelectedState.value
        }

        onClick(topicSelectedState.value)
    }

    // Like MagazineItem, it takes clicks through the clickable modifier, while the surface color
    // follows the flag as on the red-highlight tiles.
    Surface(
        modifier = modifier.itemStyle().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            onClick = { updateSelected() }
        ),
        color = colorResource(if(topicSelectedState.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
        elevation = 4.dp
    ) {
        // Computed once, so the linkified text and the Text color parameter use the same selected
        // or unselected color.
        val textColor = if(topicSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary)

        // With maxLines 1 and no overflow setting, an over-long topic is cut off with the default
        // overflow instead of ending in an ellipsis.
        Text(
            text = TextLinkifier.linkify(topicName, textColor),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = textColor,
            maxLines = 1,
            style = LabelTextStyles.labelXLarge
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainItem(
    domain: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: ((Boolean) -> Unit)
) {
    // Same seeding and toggle rules as the other tiles; the domain string is also the label.
    val domainSelectedState = remember { mutableStateOf(enabled && selected) }

    fun updateSelected() {
        if (enabled) {
            domainSelectedState.value = !domainSelectedState.value
        }

        onClick(domainSelectedState.value)
    }

    // Same touch-target override as RssFeedItem, so the surface keeps its compact padded size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Surface(
            onClick = { updateSelected() },
            modifier = modifier.itemStyle(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(if(domainSelectedState.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            elevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tint stays text_primary in both states, unlike the label, which turns white
                // when selected.
                Icon(
                    painter = painterResource(R.drawable.ic_filter_source_domain),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(com.flipboard.ui.core.R.color.text_primary),
                )

                // The domain is uppercased for display only; the source passed back through
                // onClick is unchanged.
                Text(
                    text = domain.uppercase(),
                    modifier = Modifier.padding(start = 4.dp),
                    color = if(domainSelectedState.value) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    maxLines = 1,
                    style = LabelTextStyles.labelXLarge
                )
            }
        }
    }
}

/**
 * Generic over FeedSource subtypes so the callback gets the caller's own type T back. Maps the
 * source's type to its tile, passing title, image, author, subtitle and isSelected as each tile
 * needs. Types without a branch render nothing.
 */
@Composable
fun<T: FeedSource> T.Item(
    modifier: Modifier,
    enabled: Boolean,
    onSourceClick: (T, Boolean) -> Unit
) {
    // Binds this source into a (Boolean) -> Unit, so each tile reports only the new flag while the
    // caller still learns which source was tapped.
    fun onSourceClickWithFeed(isSelected: Boolean) {
        onSourceClick(this, isSelected)
    }

    when (this.type) {
        FeedSourceType.Domain -> {
            // Domain tiles show only the title, used here as the domain label.
            DomainItem(this.title, modifier, enabled, this.isSelected, onClick = ::onSourceClickWithFeed)
        }
        FeedSourceType.Magazine -> {
            // All four text and image fields go to the magazine tile, where a null author or
            // subtitle hides that line.
            MagazineItem(this.title, this.author, this.subtitle, this.image, modifier, enabled, this.isSelected, onClick = ::onSourceClickWithFeed)
        }
        FeedSourceType.Profile -> {
            // ProfileItem takes its subtitle after modifier, so the positional order differs from
            // the other calls.
            ProfileItem(this.title, this.image, modifier, this.subtitle, enabled, this.isSelected, onClick = ::onSourceClickWithFeed)
        }
        FeedSourceType.RssFeed -> {
            // The image becomes the badge icon URL; a null subtitle leaves a single-line tile.
            RssFeedItem(this.title, this.image, this.subtitle, modifier, enabled, this.isSelected, onClick = ::onSourceClickWithFeed)
        }
        FeedSourceType.Topic -> {
            // The title is the only text shown and goes through TextLinkifier inside TopicItem.
            TopicItem(this.title, modifier, enabled, this.isSelected, onClick = ::onSourceClickWithFeed)
        }
        else -> Unit
    }
}
