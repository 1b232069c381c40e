package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

import ads.NativeAd

import ads2.getFlipboardActivity
import ads2.logNonFatal
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * Feed item view for native ads. Starts and pauses the verification session as the ad enters or leaves view and
 * logs an impression when a session begins.
 */
class NativeAdItemView(private val context: Context, isDfpUnifiedNativeAd: Boolean) : FeedItemView {
    /**
     * Left, top and right padding use item_space, and the bottom uses item_space_overflow.
     */
    private val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val overflowPadding = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)

    private val adContainer = ConstructedNativeAdView.create(context, shouldHandleVideoPlayAndPause = true)
            .apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                // Padding goes only on the root view: the container here, or the wrapper below for
                // unified native ads.
                if (!isDfpUnifiedNativeAd) {
                    setPadding(horizontalPadding, horizontalPadding, horizontalPadding, overflowPadding)
                }
            }

    /**
     * The wrapper starts GONE and is made visible only in onSessionBegun.
     */
    private val nativeAdView = if (isDfpUnifiedNativeAd) adContainer.wrapInNativeAdView().apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setPadding(horizontalPadding, horizontalPadding, horizontalPadding, overflowPadding)
        visibility = View.GONE
    } else null

    private val itemRoot: ViewGroup = nativeAdView ?: adContainer

    private lateinit var adItem: FeedItem
    private var isVisible = false
    private var verificationSession: NativeAd? = null

    override fun getItem(): FeedItem = adItem

    override fun getView(): ViewGroup = itemRoot

    override fun isCollapsible(): Boolean = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }

        adItem = item

        // Without refersTo, the item is stored but nothing else is bound.
        val refersToItem = adItem.refersTo ?: return

        adItem.dfpUnifiedNativeAd?.let {
            nativeAdView?.setNativeAd(it)
        }

        adContainer.bindItem(adItem, section)
        // Only other ad kinds get onAdClicked. Passing null also drops a listener left from an
        // earlier bind.
        if (nativeAdView != null || refersToItem.isDfpCustomTemplateAd) {
            adContainer.setOnClickListener(null)
        } else {
            adContainer.setOnClickListener { onAdClicked(section, refersToItem, it) }
        }

        adContainer.onPageOffsetChanged = this::onPageOffsetChanged

        adContainer.onSessionBegun = this::onSessionBegun
        // No verification session is created for flint sub_type "facebook" or "native_adx". A
        // missing flintAd is not excluded, but initVerification then does nothing.
        if (!(adItem.flintAd?.let { it.sub_type == "facebook" || it.sub_type == "native_adx" } ?: false)) {
            initVerification()
        }

        val dfpTemplateId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // gamOmStarted is set before start(), so it stays true even if start() throws.
        try {
            if (dfpTemplateId != null && dfpTemplateId != "11863818") { // No OM session is started for this DFP template
                adItem.flintAd?.gamOmStarted = true
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.apply {
                    setView(itemRoot)
                    start()
                }
            }
        } catch (e: Exception) {
            // The log text looks like "headline : Foo-body : Bar - <formatId>".
            adItem.dfpNativeCustomTemplateAd?.let { ad ->
                logNonFatal(e, "${ad.availableAssetNames?.joinToString("-") { name -> formatAssetText(ad, name) }} - ${ad.customFormatId}")
            }
        }
    }

    override fun setTopOffset(topOffset: Int) = false

    /**
     * Handles a click on the ad and logs it.
     */
    private fun onAdClicked(section: Section?, refersToItem: FeedItem, view: View) {
        AdManager.handleAdClick(adContainer.getFlipboardActivity(), section, refersToItem.flintAd, refersToItem.sourceURL)
        AdManager.logAdClick(refersToItem.clickTrackingUrls, refersToItem.flintAd)
    }

    /**
     * Fired when the page offset of the ad changes. Starts the verification session when the ad comes into view and
     * pauses it when the ad leaves view.
     */
    private fun onPageOffsetChanged(inView: Boolean) {
        // Only changes in visibility act. Entering view starts the session, and leaving view
        // pauses and releases it and swaps in a fresh one. Without a session, only isVisible is
        // updated.
        verificationSession?.let {
            if (!isVisible && inView) {
                it.start()
            } else if (isVisible && !inView) {
                it.pause()
                it.release()
                initVerification()  // Re-init with a new verification session
            }
        }
        isVisible = inView
    }

    /**
     * Fires an impression for this ad if a new session is started.
     */
    private fun onSessionBegun() {
        // Shows the wrapper that was hidden at construction.
        nativeAdView?.setVisibility(View.VISIBLE)

        val refersToItem = adItem
        val ad = refersToItem.flintAd ?: return
        // An impression is logged only for custom template ads that also carry a flintAd.
        refersToItem.dfpNativeCustomTemplateAd?.let {
            val impressionValue = ad.impressionValue

            AdManager.logAdImpression(impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls, ad, adContainer)
        }

    }

    private fun formatAssetText(ad: NativeCustomFormatAd, assetName: String): CharSequence {
        return "$assetName : ${ad.getText(assetName)}"
    }

    /**
     * Without a flintAd or scripts, verificationSession is left unchanged, so any earlier session
     * stays in place.
     */
    private fun initVerification() {
        adItem.flintAd?.let {
            it.vendor_verification_scripts?.let { scripts ->
                verificationSession = NativeAd.create(adContainer, context, scripts, isVideo = false)
            }
        }
    }
}
