package gallery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.feed.GalleryItem
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens a gallery post in a Custom Tab of the device's browser, the display mode the user chose for
 * items ("Open articles with"), instead of the app's own item screen.
 */
object GalleryItemOpener {
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"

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
            // The session extra (no bound session) asks the browser for a Custom Tab over the app
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) }))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
