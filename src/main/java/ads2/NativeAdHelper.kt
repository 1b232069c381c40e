package ads2

import ads.AdRequestConfig
import ads.reporting.AdRequestHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.shouldApplyBrandSafety
import app.ads.CustomAdContentUrl
import app.ads.CustomAdExtended
import app.ads.CustomAdSponsored
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.gui.section.item.DfpAdItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager.PlacedAd
import flipboard.service.ApiClients
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import observers.EmptyConsumer
import text.StringUtils

/**
 * Turns the ads the ad server sends into placed ads. The ads of one answer are tried in order
 * and the first one that loads is placed. A "dfp_redirect" ad stands for an ad from Google Ad
 * Manager: it is requested from the section's ad unit with the page's targeting and, when it
 * loads, becomes a native ad item (or a banner item that an ad-manager banner view draws, or a promoted item); if it
 * fails, the next ad of the answer is tried.
 */
object NativeAdHelper {
    private const val SUB_TYPE_DFP_REDIRECT = "dfp_redirect"

    /** The custom formats of promoted ads: a story, a collection or a storyboard that the ad server promotes. */
    const val PROMOTED_CONTENT_FORMAT_ID = "promoted_content"
    const val PROMOTED_COLLECTION_FORMAT_ID = "promoted_collection"
    const val PROMOTED_STORYBOARD_FORMAT_ID = "promoted_storyboard"

    /**
     * Loads the first ad of [ads] that can be placed.
     */
    @JvmStatic
    fun loadAds(
        ads: List<Ad>,
        width: Int,
        height: Int,
        isScrolling: Boolean,
        canPlaceVideoAd: Boolean,
        fromBriefing: Boolean,
        requestConfig: AdRequestConfig,
        contextUrlHints: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Observable<PlacedAd> {
        return loadFirstAd(ads, width, height, isScrolling, canPlaceVideoAd, fromBriefing, requestConfig, contextUrlHints, section, adPosition, brandSafetyTargetingKeys, null)
    }

    /**
     * Like [loadAds], but the first ad that is not a redirect won the ad server's auction: its
     * price goes along with the Google Ad Manager requests, so that only a better paying ad
     * replaces it.
     */
    @JvmStatic
    fun loadAdsWithFlcpm(
        ads: List<Ad>,
        width: Int,
        height: Int,
        isScrolling: Boolean,
        canPlaceVideoAd: Boolean,
        fromBriefing: Boolean,
        requestConfig: AdRequestConfig,
        contextUrlHints: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Observable<PlacedAd> {
        val flintWinAd = ads.firstOrNull { it.sub_type != SUB_TYPE_DFP_REDIRECT }
        return loadFirstAd(ads, width, height, isScrolling, canPlaceVideoAd, fromBriefing, requestConfig, contextUrlHints, section, adPosition, brandSafetyTargetingKeys, flintWinAd)
    }

    private fun loadFirstAd(
        ads: List<Ad>,
        width: Int,
        height: Int,
        isScrolling: Boolean,
        canPlaceVideoAd: Boolean,
        fromBriefing: Boolean,
        requestConfig: AdRequestConfig,
        contextUrlHints: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad?
    ): Observable<PlacedAd> {
        return Observable.fromIterable(ads)
            .concatMap { ad ->
                val placedAd = if (ad.sub_type == SUB_TYPE_DFP_REDIRECT) {
                    loadGamAd(ad, width, height, isScrolling, canPlaceVideoAd, fromBriefing, requestConfig, contextUrlHints, section, adPosition, brandSafetyTargetingKeys, flintWinAd)
                } else {
                    Observable.fromCallable {
                        PlacedAd(ad).also { attachAdHolderTo(it) }
                    }
                }
                placedAd.onErrorResumeNext { throwable: Throwable ->
                    AdManager.log.warning("ad %s not loaded: %s", ad.sub_type, throwable.message)
                    Observable.empty()
                }
            }
            .take(1)
    }

    private fun loadGamAd(
        ad: Ad,
        width: Int,
        height: Int,
        isScrolling: Boolean,
        canPlaceVideoAd: Boolean,
        fromBriefing: Boolean,
        requestConfig: AdRequestConfig,
        contextUrlHints: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad?
    ): Observable<PlacedAd> {
        val adUnit = section?.let { AdRequestHelper.getGamAdUnit(it) }
        val adUnitId = adUnit?.unit_id
            ?: return Observable.error(IllegalStateException("no Google Ad Manager ad unit for section ${section?.remoteId}"))
        val targeting = AdRequestHelper.buildAdRequestParams(isScrolling, fromBriefing, adPosition, canPlaceVideoAd, adUnit, brandSafetyTargetingKeys, flintWinAd)
        val request = buildAdRequest(brandSafetyTargetingKeys?.firstContentUrl, contextUrlHints, targeting)
        val loadStart = System.currentTimeMillis()
        return Observable.create<PlacedAd> { emitter ->
            val adLoader = AdLoader.Builder(FlipboardManager.instance.context, adUnitId)
                .forNativeAd { nativeAd ->
                    val item = nativeAdItem(nativeAd)
                    ad.item = item
                    ad.loadingTime += System.currentTimeMillis() - loadStart
                    val placedAd = PlacedAd(ad)
                    attachAdHolderTo(placedAd)
                    emitter.onNext(placedAd)
                    emitter.onComplete()
                }
                .forAdManagerAdView({ adView ->
                    ad.item = FeedItem(FeedItem.TYPE_MRAID_ADX)
                    ad.loadingTime += System.currentTimeMillis() - loadStart
                    val placedAd = PlacedAd(ad)
                    placedAd.adView = DfpAdItemView(FlipboardManager.instance.context).apply { publisherAdView = adView }
                    attachAdHolderTo(placedAd)
                    emitter.onNext(placedAd)
                    emitter.onComplete()
                }, AdSize(300, 250), AdSize(300, 600), AdSize(360, 470))
                .forCustomFormatAd(PROMOTED_CONTENT_FORMAT_ID, { loadPromotedAd(ad, it, width, height, emitter) }, null)
                .forCustomFormatAd(PROMOTED_COLLECTION_FORMAT_ID, { loadPromotedAd(ad, it, width, height, emitter) }, null)
                .forCustomFormatAd(PROMOTED_STORYBOARD_FORMAT_ID, { loadPromotedAd(ad, it, width, height, emitter) }, null)
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        emitter.onError(IllegalStateException("Google Ad Manager: $error"))
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setRequestMultipleImages(requestConfig.requestMultipleImages)
                        .setReturnUrlsForImageAssets(requestConfig.returnUrlsForImageAssets)
                        .setRequestCustomMuteThisAd(requestConfig.customMuteThisAd)
                        .setVideoOptions(
                            VideoOptions.Builder()
                                .setStartMuted(requestConfig.startVideoMuted)
                                .setCustomControlsRequested(requestConfig.customVideoControls)
                                .build()
                        )
                        .build()
                )
                .build()
            adLoader.loadAd(request)
        }
    }

    /**
     * Places [ad] with the promoted story, collection or storyboard that the custom-format ad [customAd] names, fetched
     * from the ad server, and emits it on [emitter]; an ad to which brand safety applies gets its brand-safety keys first.
     * Nothing is placed when the promoted content or its full-screen companion fails to load.
     */
    private fun loadPromotedAd(ad: Ad, customAd: NativeCustomFormatAd, width: Int, height: Int, emitter: ObservableEmitter<PlacedAd>) {
        val placedAd = PlacedAd(ad)
        Observable.create<PlacedAd> { promoted ->
            when (customAd.customFormatId) {
                PROMOTED_CONTENT_FORMAT_ID -> with(CustomAdContentUrl(customAd)) {
                    StringUtils.applySchedulers(ApiClients.fetchFlint(contentUrl.orEmpty(), lineItemId, creativeId, filter, lang, index))
                        .subscribe(ContentAdLoader(placedAd, lineItemId.orEmpty(), creativeId.orEmpty(), this, promoted, width, height, customAd), ContentLoadError(promoted))
                }
                PROMOTED_COLLECTION_FORMAT_ID -> with(CustomAdExtended(customAd)) {
                    StringUtils.applySchedulers(ApiClients.fetchFlint(collection.orEmpty(), lineItemId, creativeId, filter, lang))
                        .subscribe(CollectionAdLoader(placedAd, lineItemId.orEmpty(), creativeId.orEmpty(), this, promoted, width, height, customAd), CollectionLoadError(promoted))
                }
                else -> with(CustomAdSponsored(customAd)) {
                    StringUtils.applySchedulers(ApiClients.fetchFlint(storyboard.orEmpty(), lineItemId, creativeId, "storyboard", null))
                        .subscribe(StoryboardAdLoader(placedAd, lineItemId.orEmpty(), creativeId.orEmpty(), this, promoted, width, height, customAd), StoryboardLoadError(promoted))
                }
            }
        }
            .flatMap { if (ad.shouldApplyBrandSafety()) BrandSafetyFetcher(ad, placedAd).apply(it) else Observable.just(it) }
            .subscribe({ emitter.onNext(it) }, { emitter.onError(it) }, { emitter.onComplete() })
    }

    /**
     * Loads the Google Ad Manager ad of ad unit [adUnitId] that goes with another ad (the full
     * screen ad a promoted item opens), as a native ad item of [width] by [height]. [ad] is the ad
     * server's ad it stands for, or null when there is none.
     */
    @JvmStatic
    fun loadDfpRedirectAd(ad: Ad?, adUnitId: String, width: Int, height: Int): Observable<PlacedAd> {
        val redirectAd = ad ?: Ad().apply { sub_type = SUB_TYPE_DFP_REDIRECT }
        val loadStart = System.currentTimeMillis()
        return Observable.create<PlacedAd> { emitter ->
            val adLoader = AdLoader.Builder(FlipboardManager.instance.context, adUnitId)
                .forNativeAd { nativeAd ->
                    val item = nativeAdItem(nativeAd)
                    item.width = width
                    item.height = height
                    redirectAd.item = item
                    redirectAd.loadingTime += System.currentTimeMillis() - loadStart
                    val placedAd = PlacedAd(redirectAd)
                    attachAdHolderTo(placedAd)
                    emitter.onNext(placedAd)
                    emitter.onComplete()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        emitter.onError(IllegalStateException("Google Ad Manager: $error"))
                    }
                })
                .build()
            adLoader.loadAd(buildAdRequest(null, null, emptyMap()))
        }
    }

    /**
     * Loads, from [section]'s Google Ad Manager ad unit, the native ad that stands for the ad of
     * [placedAd], requested with [targeting] (the page's key-values and those of the TAM bid that
     * [tamRequestInfo] names) next to [contextUrlHints]. With [useNativeAsset], or when the ad
     * server sent no item, the ad's item shows the native ad's own text; otherwise the native ad
     * goes with the ad server's item. The item is [width] by [height] and takes [templateSizes].
     * When no ad loads, [recirculationAd], if there is one, is placed instead. With [onSubscribe]
     * the request starts when the result is subscribed to, otherwise at once.
     */
    @JvmStatic
    fun loadDfpNativeAd(
        placedAd: PlacedAd,
        section: Section,
        useNativeAsset: Boolean,
        width: Int,
        height: Int,
        contextUrlHints: List<String>,
        templateSizes: List<DfpAdSize>,
        targeting: Map<String?, Any?>,
        tamRequestInfo: String,
        recirculationAd: Ad?,
        onSubscribe: Boolean
    ): Observable<PlacedAd> {
        val ad = placedAd.ad
        val adUnitId = AdRequestHelper.getGamAdUnit(section)?.unit_id
            ?: return Observable.error(IllegalStateException("no Google Ad Manager ad unit for section ${section.remoteId}"))
        val customTargeting = targeting.filterKeys { it != null }.mapKeys { it.key!! }
        val loadStart = System.currentTimeMillis()
        var load = Observable.create<PlacedAd> { emitter ->
            AdManager.log.debug("Google Ad Manager request with TAM bid %s", tamRequestInfo)
            val adLoader = AdLoader.Builder(FlipboardManager.instance.context, adUnitId)
                .forNativeAd { nativeAd ->
                    val item = ad.item.takeUnless { useNativeAsset } ?: nativeAdItem(nativeAd)
                    item.dfpUnifiedNativeAd = nativeAd
                    item.width = width
                    item.height = height
                    item.dfp_ad_sizes = templateSizes
                    ad.item = item
                    ad.loadingTime += System.currentTimeMillis() - loadStart
                    attachAdHolderTo(placedAd)
                    emitter.onNext(placedAd)
                    emitter.onComplete()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        emitter.onError(IllegalStateException("Google Ad Manager: $error"))
                    }
                })
                .build()
            adLoader.loadAd(buildAdRequest(contextUrlHints.firstOrNull(), contextUrlHints, customTargeting))
        }
        if (recirculationAd != null) {
            load = load.onErrorReturn { PlacedAd(recirculationAd).also { attachAdHolderTo(it) } }
        }
        return if (onSubscribe) load else load.cache().also { it.subscribe(EmptyConsumer()) }
    }

    /**
     * A native ad item for [nativeAd]; its text, which the native ad views bind, stands on the item it refers to.
     */
    private fun nativeAdItem(nativeAd: NativeAd) = FeedItem(FeedItem.TYPE_NATIVE_AD).apply {
        advertiserName = nativeAd.advertiser
        dfpUnifiedNativeAd = nativeAd
        refersTo = FeedItem(FeedItem.TYPE_POST).apply {
            title = nativeAd.headline
            setExcerptText(nativeAd.body)
            callToActionText = nativeAd.callToAction
            authorDisplayName = nativeAd.advertiser
        }
    }

    /**
     * A Google Ad Manager request for a page showing [contentUrl], next to [neighboringUrls],
     * with the key-values of [customTargeting]. Lists go as lists, other values as text, and
     * null values are left out.
     */
    @JvmStatic
    fun buildAdRequest(contentUrl: String?, neighboringUrls: List<String>?, customTargeting: Map<String, Any?>): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        for ((key, value) in customTargeting) {
            when (value) {
                null -> Unit
                is Collection<*> -> builder.addCustomTargeting(key, value.filterNotNull().map { it.toString() })
                else -> builder.addCustomTargeting(key, value.toString())
            }
        }
        if (contentUrl != null) {
            builder.setContentUrl(contentUrl)
        }
        if (!neighboringUrls.isNullOrEmpty()) {
            builder.setNeighboringContentUrls(neighboringUrls)
        }
        return builder.build()
    }

    /**
     * Lets the ad's item, the item it refers to and the items inside it find the placed ad they
     * belong to.
     */
    @JvmStatic
    fun attachAdHolderTo(placedAd: PlacedAd) {
        val item = placedAd.ad.item ?: return
        item.setAdHolder(placedAd)
        item.refersTo?.setAdHolder(placedAd)
        item.items?.forEach { it.setAdHolder(placedAd) }
    }

    /**
     * Ad text with its runs of white space (line breaks included) made single spaces and the ends
     * trimmed.
     */
    @JvmStatic
    fun sanitizeString(text: String): String {
        return text.replace(BrandSafetyTargetingKeys.whitespaceRegex, " ").trim()
    }
}
