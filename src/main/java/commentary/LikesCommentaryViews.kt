package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.findAuthorSectionLink
import app.ui.images.UserAvatarWithBadge
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import ui.textview.FontFamilies
import typography.FLTextStyles as TextStyles

/*
 * Compose widgets for the likes list of a commentary item.
 */

/**
 * Header showing how many people liked an item, using the singular string for exactly one.
 */
@Composable
fun LikesCountDisplay(itemCount: Int) {
    // Only exactly one uses the singular format; zero and negative counts take the plural, so 0
    // gives the people form.
    val countDisplay = stringResource(
        id = if (itemCount == 1) R.string.liked_this_inline_n_person_format
        else R.string.liked_this_inline_n_people_format,
        itemCount
    )
    ItemCountsText(countDisplay = countDisplay)
}

/**
 * A single row of the likes list: avatar with an optional badge, display name and handle.
 * Tapping the row passes the author's section link, if any, to [onLinkSelected].
 */
@Composable
fun LikesItem(
    commentary: Commentary,
    likedMeta: String?,
    onLinkSelected: (ValidSectionLink) -> Unit,
) {
    // The link is looked up once per composition and reused by the click handler; with no link,
    // taps do nothing.
    val sectionLink = commentary.sectionLinks?.findAuthorSectionLink()
    Row(
        modifier = Modifier
            .clickable { sectionLink?.let { onLinkSelected(it) } }
            .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
            .fillMaxWidth(),
    ) {
        // A null authorDisplayName gives an empty content description rather than null.
        UserAvatarWithBadge(
            size = 48.dp, // 12 * 4 = 48
            userDisplayName = commentary.authorDisplayName.orEmpty(),
            imageUrl = commentary.authorImage?.url,
            badgeText = likedMeta,
            modifier = Modifier.padding(16.dp), // 4 * 4 = 16
            iconBackgroundColor = colorResource(com.flipboard.ui.core.R.color.border_stroke),
            iconStrokeWidth = 0.75.dp, // 0.1875 * 4 = 0.75
        )

        // Only vertical padding of 8.dp is applied, and the text is centered vertically within the
        // row.
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp) // 0 * 4 = 0, 2 * 4 = 8
                .align(Alignment.CenterVertically),
        ) {
            // Shows the same authorDisplayName text as the avatar's content description.
            Text(
                text = commentary.authorDisplayName.orEmpty(),
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = FontFamilies.LabelTextStyles.labelXLarge,
            )

            Text(
                text = "@${commentary.authorUsername}",
                color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                style = TextStyles.titleMedium,
            )
        }
    }
}
