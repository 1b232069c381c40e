package app.ui.packages

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.service.Section

/**
 * A constructed native ad row. DFP ads are wrapped in the SDK's native ad view so its clicks and
 * impressions are counted; each rendered ad is handed to [adEventHandler].
 */
class AdConstructedNativeViewHolder(
    private val container: FrameLayout,
    private val adEventHandler: SectionLayout.AdEventHandler,
    private val isDfp: Boolean,
    private val maxHeight: Int
) : PackageViewHolder(container) {

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val adHolder = (packageItem as AdPackageItem<*>).adHolder
        val ad = adHolder.ad
        val adView = ConstructedNativeAdView.create(container.context, maxHeight = maxHeight)
        adView.bindItem(ad.item, section)
        val nativeAd = ad.item.dfpUnifiedNativeAd
        val rowView = if (isDfp && nativeAd != null) {
            adView.wrapInNativeAdView().apply { setNativeAd(nativeAd) }
        } else {
            adView
        }
        container.removeAllViews()
        container.addView(rowView)
        adHolder.adView = adView
        adEventHandler.onAdRendered(ad, rowView)
    }

    companion object {
        fun create(parent: ViewGroup, adEventHandler: SectionLayout.AdEventHandler, isDfp: Boolean, maxHeight: Int): AdConstructedNativeViewHolder {
            val container = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return AdConstructedNativeViewHolder(container, adEventHandler, isDfp, maxHeight)
        }
    }
}
