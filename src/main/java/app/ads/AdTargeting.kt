package app.ads

import ads.reporting.BrandSafetyTargetingKeys
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItem

/**
 * Ad targeting taken from what the user is looking at.
 */
object AdTargeting {
    /**
     * The brand-safety keys of a single item, the way the feed collects them for a page: its tags,
     * keywords and adjacent topics, and its source URL as the first content URL. Whether that URL is
     * clean is known only when the item has tags. The keys are the same in optimize page mode.
     */
    @JvmStatic
    fun forItem(item: FeedItem, isOptimizePage: Boolean): BrandSafetyTargetingKeys {
        val tags = item.brandSafetyTags
        val keywords = item.brandSafetyKeywords.toSet()
        return BrandSafetyTargetingKeys(
            tags.toSet(),
            keywords,
            item.brandSafetyAdjacentTopics.toSet(),
            setOfNotNull(item.sourceURL),
            item.sourceURL,
            if (tags.isEmpty()) null else tags.contains("b:clean")
        )
    }

    /** The media of a custom-format ad, or null when it has none. */
    @JvmStatic
    fun getMediaContent(ad: NativeCustomFormatAd): MediaContent? = ad.mediaContent
}
