package navigation

import ads2.ArticleOpener
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

/** Opens video items in the item screen. */
object VideoLauncher {

    /**
     * Opens the video [item] of the section [sectionId]; [itemStyleOverride] is the section of
     * more stories like it, when the item has one. The video plays at once unless [startMuted].
     */
    fun openVideo(activity: FlipboardActivity, sectionId: String?, itemStyleOverride: String?, item: FeedItem, navFrom: String, fullscreen: Boolean, startMuted: Boolean) {
        ArticleOpener.open(
            activity,
            sectionId,
            itemStyleOverride,
            item,
            navFrom = navFrom,
            openInDefaultReader = !fullscreen,
            allowAutoPlay = !startMuted,
            navMethod = "item",
        )
    }
}
