package app.ads

import com.google.android.gms.ads.AdSize

/**
 * What a banner ad query asks for: the section it is shown in, the ad unit, whether the optimize
 * page mode is on, and the banner sizes the screen can place.
 */
data class AdQueryConfig(
    val sectionId: String,
    val adUnitId: String?,
    val isOptimizePage: Boolean,
    val supportedSizes: List<BannerSize>
) {
    /** Sent as the ad category target only in optimize page mode. */
    val adCategory: String?
        get() = if (isOptimizePage) "optimize_page" else null

    /**
     * The supported sizes that fit the available space, in the order they are listed.
     */
    fun getAdSizes(availableWidthDp: Int, availableHeightDp: Int): Array<AdSize> =
        supportedSizes.filter { it.width <= availableWidthDp && it.height <= availableHeightDp }
            .map { AdSize(it.width, it.height) }
            .toTypedArray()
}
