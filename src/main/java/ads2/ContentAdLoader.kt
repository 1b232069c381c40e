/*
 * Turns a fetched feed stream into a promoted content ad and completes the emitter. The first post
 * or video becomes the ad's item, is stamped with the native ad and custom ad fields, and is
 * linked back to the holder. A companion FSA ad is loaded only when a unit id is present.
 */
package ads2

import functions.ErrorConsumer
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdManager.PlacedAd as AdHolder
import text.StringUtils
import util.MathUtils
import observers.EmptyConsumer
import app.ads.CustomAdContentUrl as PromotedContentAd
import io.reactivex.rxjava3.core.ObservableEmitter
import urls.WebUrl

internal class ContentAdLoader(
    private val placedAd: AdHolder,
    private val lineItemId: String,
    private val creativeId: String,
    private val customAd: PromotedContentAd,
    private val emitter: ObservableEmitter<AdHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : ErrorConsumer<FeedItemStream> {

    override fun accept(contentStream: FeedItemStream) {
        val content =
            contentStream.stream?.firstOrNull { it.isPost || it.isVideo }

        if (content != null) {
            with(placedAd) {
                ad.item = content.apply {
                    dfpNativeCustomTemplateAd = nativeAd
                    advertiserName = customAd.advertiserName
                    val profileId = customAd.profileId
                    if (profileId?.let { WebUrl.Companion.parseOrNull(it) } != null) {
                        authorURL = customAd.profileId
                    } else {
                        authorUsername = customAd.profileId
                        service = "flipboard"
                    }
                    brandSafetyAd = customAd.isBrandSafe
                    val flipboardImage = content.availableImage
                    // If either original dimension of the image is 0, both are replaced by the
                    // item's size, floored at 0; for example 0x600 with an item of 800x450 becomes
                    // 800x450.
                    if (flipboardImage != null && (flipboardImage.original_width == 0 || flipboardImage.original_height == 0)) {
                        flipboardImage.original_width = MathUtils.max(content.width, 0)
                        flipboardImage.original_height = MathUtils.max(content.height, 0)
                    }
                }
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
                ad.item.setAdHolder(this)
            }
            val fsailUnitId: CharSequence? = customAd.fsaUnitId
            // No FSA unit id means nothing more to load, so the holder is emitted and the emitter
            // completed right away.
            if (fsailUnitId == null) {
                emitter.onNext(placedAd)
                emitter.onComplete()
                return
            }
            StringUtils.applySchedulers(
                NativeAdHelper.loadDfpRedirectAd(null, fsailUnitId.toString(), width, height)
            )
                .doOnNext(ContentAdSuccess(placedAd, emitter))
                .doOnError(ContentAdError(emitter))
                .subscribe(EmptyConsumer<AdHolder>())
        } else {
            emitter.onError(IllegalStateException("no content is returned"))
        }
    }
}
