package ads2

import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** @return true if the item's image may be saved by the user. */
fun FeedItem.isImageSaveable(): Boolean {
    val image = availableImage
    val saveable = canSaveImage && image != null && image.canSaveImage
    // No source URL means not saveable, whatever the image flags say.
    val sourceUrl = sourceURL ?: return false

    // An unparseable URL gives a null host, which skips the blacklist check.
    val host: String? = sourceUrl.toHttpUrlOrNull()?.host
    if (host != null) {
        val lowercaseHost = host.lowercase(Locale.getDefault()).replace("www.".toRegex(), "")
        val config = ConfigLoader.getConfig()
        // blacklist entries have "www." removed before they are compared with the host
        if (lowercaseHost in config.photoSaveDomainBlacklist.map { it.replace("www.".toRegex(), "") }) {
            return false
        }
    }
    return saveable
}
