/*
 * Binds an AD_VAST package item to a PersistentVideoAdView built in code with its own layout,
 * handing the ad manager, the section and the ad to that view.
 */
package app.ui.packages

import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class PersistentVideoAdItemHolder(
    private val persistentVideoAdView: PersistentVideoAdView,
    private val adManager: AdManager,
    private val section: Section
) : PackageViewHolder(persistentVideoAdView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // This throws if the item is not an AdVastItem, and bind uses its section argument, not
        // the constructor's.
        val ad = (packageItem as AdVastItem).adHolder.ad
        persistentVideoAdView.bindAd(adManager, section, ad)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdItemHolder {
            val persistentVideoAdView = PersistentVideoAdView(parent.context, R.layout.persistent_video_ad_ngl)
            return PersistentVideoAdItemHolder(persistentVideoAdView, adManager, section)
        }
    }
}
