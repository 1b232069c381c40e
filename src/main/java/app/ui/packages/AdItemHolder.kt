package app.ui.packages

import android.view.ViewGroup
import flipboard.gui.MraidAdView
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * An MRAID ad row. Full-page ads may take the whole list height; other ads keep their own size.
 */
class AdItemHolder(
    private val mraidAdView: MraidAdView,
    private val adManager: AdManager
) : PackageViewHolder(mraidAdView) {

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val adHolder = (packageItem as MraidAdItem).adHolder
        adHolder.adView = mraidAdView
        mraidAdView.setAd(adHolder.ad.item)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, fullPage: Boolean = false): AdItemHolder {
            val maxHeight = if (fullPage) null else parent.height.takeIf { it > 0 }
            return AdItemHolder(MraidAdView(parent.context, maxHeight), adManager)
        }
    }
}
