/*
 * Turns a fetched feed stream into a promoted storyboard ad and completes the emitter. The first
 * section item becomes the ad's item, taking its sponsor fields from the sponsored ad and its
 * presenter from the native ad. A companion FSA ad is loaded only when a unit id is set, and its
 * success or error handler ends the emitter.
 */
package ads2

import functions.ErrorConsumer
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdManager.PlacedAd as AdHolder
import text.StringUtils
import observers.EmptyConsumer
import app.ads.CustomAdSponsored as PromotedStoryboardAd
import io.reactivex.rxjava3.core.ObservableEmitter

internal class StoryboardAdLoader(
    private val placedAd: AdHolder,
    private val lineItemId: String,
    private val creativeId: String,
    private val sponsored: PromotedStoryboardAd,
    private val emitter: ObservableEmitter<AdHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : ErrorConsumer<FeedItemStream> {

    override fun accept(storyboardStream: FeedItemStream) {
        val storyboard =
            storyboardStream.stream?.firstOrNull { it.isSection }

        if (storyboard != null) {
            with(placedAd) {
                ad.item = storyboard.apply {
                    dfpNativeCustomTemplateAd = nativeAd
                    sponsoredBy = sponsored.sponsorName
                    presentedBy = with(nativeAd) {
                        // The presenter text comes from the native ad's Presentedby asset and is
                        // sanitized; a missing asset leaves presentedBy null.
                        getText("Presentedby")?.toString()?.let {
                            NativeAdHelper.sanitizeString(it)
                        }
                    }
                    sponsorUrl = sponsored.sponsorUrl
                    // Dark and light mode logos are read separately, each null when its image or
                    // URI is absent.
                    sponsoredItemLogoImageUrlDarkMode = sponsored.logo?.uri?.toString()
                    sponsoredItemLogoImageUrlLightMode = sponsored.logoLightMode?.uri?.toString()
                    sponsoredByBrand = sponsored.isSponsored
                    sponsoredUrlClickout = sponsored.isSponsorUrlClickout
                }
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
                NativeAdHelper.attachAdHolderTo(this)
            }

            val fsailUnitId: String? = sponsored.fsaUnitsId
            // Without an FSA unit id the holder is emitted and completed at once.
            if (fsailUnitId == null) {
                emitter.onNext(placedAd)
                emitter.onComplete()
                return
            }

            StringUtils.applySchedulers(
                NativeAdHelper.loadDfpRedirectAd(null, fsailUnitId, width, height)
            )
                .doOnNext(
                    StoryboardAdSuccess(
                        placedAd,
                        emitter
                    )
                )
                .doOnError(
                    StoryboardAdError(
                        emitter
                    )
                )
                .subscribe(EmptyConsumer<AdHolder>())
        } else {
            emitter.onError(IllegalStateException("no storyboard is returned"))
        }
    }
}
