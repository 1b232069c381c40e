/*
 * Base class for package items that carry a placed ad. Its adDrift value is mirrored onto the held
 * ad.
 */
package app.ui.packages

import flipboard.service.AdManager

abstract class AdPackageItem<T : AdManager.PlacedAd>(viewType: SectionFeedAdapter.Companion.ViewType,
                                                     val adHolder: T,
                                                     fullPage: Boolean = false,
                                                     allowShowTopDivider: Boolean = true,
                                                     allowShowBottomDivider: Boolean = true) :
        BasePackageItem(viewType, fullPage, allowShowTopDivider = allowShowTopDivider, allowShowBottomDivider) {

    /**
     * Each write stores the offset here and also on adHolder.ad, so the item and its ad always
     * hold the same drift value.
     */
    var adDrift: Int = 0
        set(value) {
            adHolder.ad.adDrift = value
            field = value
        }

    /** The adapter's name for setting [adDrift]. */
    fun setItemOffset(offset: Int) { adDrift = offset }
}
