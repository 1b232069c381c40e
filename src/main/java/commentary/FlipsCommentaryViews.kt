/*
 * Compose UI for the flips of an item: a count line, and one row per flip showing the magazine it
 * went to and who flipped it. FlipsItem takes an author link and a magazine link from the
 * commentary's section links and passes whichever one is tapped to onLinkSelected, leaving
 * navigation to the caller.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import app.feed.findAuthorSectionLink
import app.feed.findMagazineSectionLink
import flipboard.core.R
import ui.textview.FontFamilies

@Composable
fun FlipsCountDisplay(count: Int) {
    itemCountsText(
        text = stringResource(
            id = when {
                // Only a count of exactly 1 uses the single format; 0 and 2 or more use the
                // multiple one, with the number passed as the format argument.
                count == 1 -> R.string.reflip_single_inline_format
                else -> R.string.reflips_multiple_inline_format
            },
            formatArgs = *arrayOf(count)
        )
    )
}

@Composable
fun FlipsItem(commentary: Commentary, onLinkSelected: (ValidSectionLink) -> Unit) {
    // Both lookups yield null when sectionLinks is null; every use below goes through a safe call,
    // so a missing link makes its tap do nothing and its text fall back.
    val authorLink = commentary.sectionLinks?.findAuthorSectionLink()
    val magazineLink = commentary.sectionLinks?.findMagazineSectionLink()

    Row(
        modifier = Modifier
            .clickable {
                magazineLink?.let(onLinkSelected)
            }
            .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary))
            .fillMaxWidth()
    ) {
        val authorThumbUrl = magazineLink?.image?.url
        // With no image URL a 48dp spacer takes its place, keeping the text from starting at the
        // row's left edge.
        if (authorThumbUrl == null) {
            Spacer(
                modifier = Modifier
                    .size(48.dp)
            )
        } else {
            // Padding comes before clip and size, so the 48dp image gets 8dp rounded corners with
            // 16dp of space on each side, 80dp in all; Crop fills the square without letterboxing.
            AsyncImage(
                model = ImageRequest
                    .Builder(LocalContext.current)
                    .data(authorThumbUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(16.dp)
                    .clip(shape = RoundedCornerShape(8.dp))
                    .size(48.dp),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = magazineLink?.title ?: "",
                style = FontFamilies.LabelTextStyles.labelXLarge,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
            )
            // This clickable sits inside the row's, so a tap on the byline is handled here and
            // goes to the author link instead of the magazine link.
            Box(
                modifier = Modifier
                    .clickable { authorLink?.let(onLinkSelected) }
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                // A null author name is passed as an empty string, so the byline still shows its
                // format text.
                val text = stringResource(
                    id = R.string.toc_magazine_byline_lowercase,
                    formatArgs = *arrayOf(commentary.authorDisplayName ?: "")
                )
                Text(
                    text = text,
                    style = FontFamilies.HeadingTextStyles.titleMedium,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary)
                )
            }
        }
    }
}
