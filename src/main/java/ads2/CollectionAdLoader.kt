/*
 * Turns a fetched feed stream into a promoted collection ad and completes the emitter. The first
 * group item with items becomes the ad's item and is stamped with the native ad and the custom
 * ad's fields. If an FSA unit id exists, a companion ad is loaded and CollectionAdSuccess or
 * CollectionAdError ends the emitter; otherwise the holder is emitted at once.
 */
package ads2

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import functions.ErrorConsumer
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdManager.PlacedAd as AdHolder
import observers.EmptyConsumer
import text.StringUtils
import app.ads.CustomAdExtended as PromotedCollectionAd
import io.reactivex.rxjava3.core.ObservableEmitter
import urls.WebUrl

internal class CollectionAdLoader(
    private val placedAd: AdHolder,
    private val lineItemId: String,
    private val creativeId: String,
    private val customAd: PromotedCollectionAd,
    private val emitter: ObservableEmitter<AdHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : ErrorConsumer<FeedItemStream> {

    override fun accept(collectionStream: FeedItemStream) {
        // A null stream and a stream with no group holding items both give null here, which fails
        // the emitter below.
        val collection =
            collectionStream.stream?.firstOrNull { it.isGroup && StringUtils.isNotNullOrEmpty(it.items) }

        if (collection != null) {
            with(placedAd) {
                ad.item = collection.apply {
                    dfpNativeCustomTemplateAd = nativeAd
                    advertiserName = customAd.advertiserName
                    presentedBy = customAd.presentedBy
                    val profileId = customAd.profileId
                    // A profile id that parses as a web URL becomes the author URL; anything else,
                    // null included, becomes a username on the flipboard service.
                    if (profileId?.let { WebUrl.Companion.parseOrNull(it) } != null) {
                        authorURL = customAd.profileId
                    } else {
                        authorUsername = customAd.profileId
                        service = "flipboard"
                    }
                    brandSafetyAd = customAd.isBrandSafe
                    customAd.logo?.uri?.toString()?.let { logoImageUrl ->
                        groupRenderHints = (groupRenderHints ?: FeedItemRenderHints()).apply {
                            headerImage = Image(original_url = logoImageUrl)
                        }
                    }
                }
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
                ad.franchiseId = collection.remoteid
                ad.franchiseType = collection.type
                NativeAdHelper.attachAdHolderTo(this)
            }

            val fsailUnitId: CharSequence? = customAd.fsaUnitId
            // Without an FSA unit id the ad is complete: emit it once and finish.
            if (fsailUnitId == null) {
                emitter.onNext(placedAd)
                emitter.onComplete()
                return
            }

            StringUtils.applySchedulers(
                NativeAdHelper.loadDfpRedirectAd(
                    null,
                    fsailUnitId.toString(),
                    width,
                    height
                )
            )
                .doOnNext(
                    CollectionAdSuccess(
                        placedAd,
                        emitter
                    )
                )
                .doOnError(
                    CollectionAdError(
                        emitter
                    )
                )
                .subscribe(EmptyConsumer<AdHolder>())
        } else {
            emitter.onError(IllegalStateException("no collection is returned"))
        }
    }
}
