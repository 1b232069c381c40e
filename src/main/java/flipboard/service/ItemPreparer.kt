package flipboard.service

import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * Gets an item ready before it is given a page of its own.
 */
object ItemPreparer {
    /**
     * Starts loading the item's image into the cache, so its page shows it as soon as the reader
     * flips there. Items of a group are prepared with it.
     */
    @JvmStatic
    fun prepare(section: Section, item: FeedItem) {
        val image = item.availableImage
        if (image != null) {
            ImageLoader.create(FlipboardManager.instance.appContext).load(image).prefetch()
        }
        item.items?.forEach { prepare(section, it) }
    }
}
