/*
 * Rebuilds a feed item's children so that images sharing a gallery key become single "album"
 * items, in the order their first member appears. Video children also get a customizer URL.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * Prefers galleryId and falls back to galleryTitle. It returns null when neither is set, and then
 * the item is never grouped.
 */
fun getGalleryKey(item: FeedItem): String? {
    val customizations = item.customizer?.customizations
    return customizations?.itemRenderHints?.galleryId ?: item.customizer?.customizations?.itemRenderHints?.galleryTitle

}

fun groupGalleryItems(item: FeedItem) {
    val groupedItems = ArrayList<FeedItem>()
    val groupedGalleryIds =  ArrayList<String?>()

    for (currentItem in item.items.orEmpty()) {
        var galleryId = getGalleryKey(currentItem)

        // Null keys are never recorded, so ungrouped items always pass. A later child whose key is
        // already recorded is skipped, whether or not it is an image.
        if (!groupedGalleryIds.contains(galleryId)) {
            if (currentItem.isImage && galleryId != null) {

                //create a new album item
                val album = FeedItem("album")
                album.adHolder = item.adHolder

                //add all items that belong to the group/album, based on their group/gallery ids
                val list = item.items.orEmpty().filter {
                    it.isImage && getGalleryKey(it) == galleryId
                }.toCollection(ArrayList())

                album.items = list

                album.items?.forEach { itm ->
                    itm.customizer?.customizations?.itemRenderHints?.let { hints ->
                        hints.galleryLayout = hints.galleryLayout?.filterIndexed { index, _ -> index == hints.galleryLayoutBoxIndex }
                    }
                    itm.adHolder = item.adHolder
                }
                groupedGalleryIds.add(galleryId)
                groupedItems.add(album)
            } else {
                groupedItems.add(currentItem)
            }
        }

        //it's a video
        if (currentItem.isVideo && item.customizerVideoUrl == null) {
            if (currentItem.customizer == null) {
                currentItem.customizer = FeedItemCustomizer(currentItem.h264URL, null, null)
            } else {
                currentItem.customizer?.url = currentItem.h264URL
            }
        }
    }

    item.items = groupedItems
}
