package gallery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.feed.GalleryItem
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens a gallery post in the browser of the device, the display mode the user chose for items,
 * instead of the app's own item screen.
 */
object GalleryItemOpener {

    /**
     * Opens the page of [item] (listed in [section] at [position], -1 when not in a carousel).
     * Whether it was opened; when not, the caller opens the item itself.
     */
    fun open(activity: FlipboardActivity, section: Section, item: GalleryItem<FeedItem>, navFrom: String, position: Int, isNavFromItemPromoted: Boolean): Boolean {
        val url = item.sourceUrl
        if (url.isEmpty()) {
            return false
        }
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
