/*
 * Decides when a detail-page banner ad should be requested and loads it through Google Ad Manager.
 * shouldLoadDetailBannerAd gates requests using the ad query config, remote config and an attempt
 * counter kept on the instance, so pacing only holds while the same repository is reused. queryAd
 * reads advertising ID info on the IO dispatcher, builds targeting key-values, asks Amazon APS for
 * bid key-values and hands the merged map to queryGamAd. Both callback-based SDK loads are bridged
 * into suspending calls with suspendCoroutine, and the inventory and click usage events of one
 * load share a random query ID.
 */
package app.ads

import ads.reporting.AdRequestHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads2.NativeAdHelper
import android.content.Context
import android.util.Log
import app.consent.ConsentManager
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import flipboard.util.Logger
import time.DateFormatter
import text.VersionUtils
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AdsRepository {

    // Number of detail banner ad load attempts so far, used for pacing
    private var attemptCount: Int = 0
    /**
     * Yields the configured refresh interval converted by DateFormatter.toMillis, or null when no
     * minimum app version is configured, the version check fails, or the interval is zero or
     * negative; for example, an interval of 0 becomes null through takeUnless.
     */
    val detailAdRefreshInterval2: Long?
        get() {
            val minVersion: String? = ConfigLoader.config.detailAdRefreshMinAppVersion
            if (minVersion != null && VersionUtils.isAtLeast("4.3.40", minVersion)) {
                val adPacing: Long? = ConfigLoader.config.detailAdRefreshInterval.takeUnless { it <= 0L }
                if (adPacing != null) {
                    val milliseconds = DateFormatter.toMillis(adPacing)
                    return milliseconds
                }
            }
            return null
        }

    /** Determine if we should attempt to load a detail banner ad based on [AdQueryConfig], [ConfigLoader.config]
     *  and the configured detail ad pacing. */
    fun shouldLoadDetailBannerAd(adQueryConfig: AdQueryConfig): Boolean {
        // Checks run before the pacing step, and each early return leaves attemptCount untouched,
        // so only requests that reach the pacing step count as attempts.
        if (adQueryConfig.adUnitId == null) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled, no unit ID")
            }
            return false
        }
        // Only the 320x50 size is accepted here, matching the single size requested from Amazon in
        // queryAmazon320x50Ad.
        if (BannerSize._320x50 !in adQueryConfig.supportedSizes) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled for app version")
            }
            return false
        }
        val pacing = ConfigLoader.config.detailAdPacing
        // Zero is rejected here also because pacing is the divisor of the modulo below.
        if (pacing <= 0) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[shouldLoadDetailBannerAd] disabled, DetailAdPacing: $pacing")
            }
            return false
        }

        // Loads on the first attempt and every pacing-th one after it: with pacing 3, attempts 0,
        // 1, 2 and 3 give true, false, false and true.
        val shouldLoad = attemptCount % pacing == 0
        if (Logger.isEnabled) {
            Log.d(logger.tag, "[shouldLoadDetailBannerAd] shouldLoad: $shouldLoad (pacing=$pacing, attempt=$attemptCount)")
        }
        // Incremented after the check, so the first call that reaches the pacing step, with a
        // count of 0, always loads.
        attemptCount++
        return shouldLoad
    }

    /** Query a detail banner ad: collects advertising ID info and Amazon targeting key-values,
     *  then loads the ad from Google Ad Manager. Returns null if no ad could be loaded. */
    suspend fun queryAd(
        context: Context,
        adQueryConfig: AdQueryConfig,
        section: Section?,
        item: FeedItem?,
        availableWidthDp: Int,
        availableHeightDp: Int,
        canPlaceVideoAd: Boolean,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        adPosition: Int,
    ): AdManagerAdView? {

        if (Logger.isEnabled) {
            Log.d(logger.tag, "[queryAd] config: $adQueryConfig")
        }
        // Attempt to get advertising ID info
        val advertisingIdInfo = getAdvertisingIdInfo(context)
        // Null when the advertising ID info could not be read; isLat is then left null and
        // queryGamAd receives false.
        val isLimitAdTrackingEnabled = advertisingIdInfo.first

        // Build targeting params
        val gamAdUnit = section?.let { AdRequestHelper.getGamAdUnit(it) }
        // isLat is "1" or "0" from the tracking flag, or null when the flag is unknown.
        val gptTargetingKeys = AdRequestHelper.createTargetingKeys(
            originSectionIdentifier = section?.sectionId,
            adCategory = adQueryConfig.adCategory,
            adPosition = adPosition,
            canPlaceVideoAd = canPlaceVideoAd,
            adUnitPath = gamAdUnit,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys,
            isLat = isLimitAdTrackingEnabled?.let { if (it) "1" else "0" },
        )

        if (Logger.isEnabled) {
            Log.d(logger.tag, "[queryAd] targeting params: $gptTargetingKeys")
        }

        // Attempt to fetch custom targeting key-values from Amazon
        val amazonTargetingKeys = queryAmazon320x50Ad() ?: emptyMap()

        // Backfill with Google
        val adSizes = adQueryConfig.getAdSizes(availableWidthDp, availableHeightDp)
        // Amazon is awaited before Google starts so its key-values can join the request; Map.plus
        // lets the right-hand map win, so a GPT key that collides with an Amazon key replaces the
        // Amazon value, and an Amazon failure leaves only the GPT keys.
        return queryGamAd(
            context = context,
            adQueryConfig = adQueryConfig,
            adSizes = adSizes,
            isLimitAdTrackingEnabled = isLimitAdTrackingEnabled ?: false,
            customTargetingParams = amazonTargetingKeys + gptTargetingKeys,
            item = item,
            adPosition = adPosition,
        )
    }

    /** Retrieves the limit-ad-tracking flag and advertising ID off the main thread.
     *  Both values are null if the info could not be retrieved. */
    private suspend fun getAdvertisingIdInfo(context: Context): Pair<Boolean?, String?> = withContext(Dispatchers.IO) {
        if (Logger.isEnabled) {
            Log.d(logger.tag, "[getAdvertisingIdInfo] retrieving advertising ID info...")
        }
        // The lookup blocks, hence the IO dispatcher; any Exception thrown by it yields Pair(null,
        // null).
        try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled
            // When limit ad tracking is on, the real ID is not returned; a UUID built from two
            // zero longs is reported in its place.
            val id = if (!limitAdTrackingEnabled) {
                advertisingIdInfo.id
            } else {
                UUID(0L, 0L).toString()
            }
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[getAdvertisingIdInfo] retrieved, isLimitAdTrackingEnabled=$limitAdTrackingEnabled, advertisingId=$id")
            }
            Pair(limitAdTrackingEnabled, id)
        } catch (e: Exception) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[getAdvertisingIdInfo] failed to retrieve")
            }
            Pair(null, null)
        }
    }

    /** Suspending version of [DTBAdRequest.loadAd] + [DTBAdCallback]
     *  Resumes with the targeting params when the ad has loaded successfully, or with null when loading failed. */
    private suspend fun queryAmazon320x50Ad(): Map<String, List<String>>? = suspendCoroutine { continuation ->
        val loader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER))
        // Each privacy string is attached as a custom target only when ConsentManager has one, so
        // absent strings are simply omitted from the Amazon request.
        ConsentManager.gdprConsentString?.let { loader.putCustomTarget("eu_privacy", it) }
        ConsentManager.uspString?.let { loader.putCustomTarget("us_privacy", it) }
        ConsentManager.gppString?.let { loader.putCustomTarget("usnat_privacy", it) }
        val size = BannerSize._320x50
        // The slot ID depends on whether FlipboardManager reports isBoxer; the requested size is
        // 320x50 either way.
        val slotId = if (FlipboardManager.instance.isBoxer) {
            "YOUR_AMAZON_APS_BOXER_SLOT_ID"
        } else {
            "YOUR_AMAZON_APS_DETAIL_SLOT_ID"
        }
        loader.setSizes(DTBAdSize(size.width, size.height, slotId))
        if (Logger.isEnabled) {
            Log.d(logger.tag, "[queryAmazon320x50Ad] loading ad...")
        }
        loader.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                if (Logger.isEnabled) {
                    Log.d(logger.tag, "[queryAmazon320x50Ad] load failed, error: ${adError.message}")
                }
                // Failures resume with null rather than throwing, so queryAd continues to Google
                // with only its own targeting keys.
                continuation.resume(null)
            }

            override fun onSuccess(adResponse: DTBAdResponse) {
                // These key-value lists are what queryAd merges into the Google Ad Manager
                // targeting map.
                val params = adResponse.defaultDisplayAdsRequestCustomParams
                if (Logger.isEnabled) {
                    Log.d(logger.tag, "[queryAmazon320x50Ad] load success, custom params: ${params.entries.joinToString { "${it.key}=${it.value}" }}")
                }
                continuation.resume(params)
            }
        })
    }

    /** Query the Google ad exchange.
     *
     *  @param context Context
     *  @param adQueryConfig Ad query config
     *  @param adSizes Array of supported delivery ad sizes
     *  @param isLimitAdTrackingEnabled Whether limit ad tracking is enabled
     *  @param customTargetingParams Custom targeting key-values
     *  @return loaded ad, or null if no ad could be loaded
     */
    private suspend fun queryGamAd(
        context: Context,
        adQueryConfig: AdQueryConfig,
        adSizes: Array<AdSize>,
        isLimitAdTrackingEnabled: Boolean,
        customTargetingParams: Map<String, Any>,
        item: FeedItem?,
        adPosition: Int,
    ): AdManagerAdView? {
        // Checked again here because queryAd does not itself call shouldLoadDetailBannerAd before
        // reaching this point.
        val adUnitId = adQueryConfig.adUnitId
        if (adUnitId == null) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[queryGamAd] cannot query ad, no unit ID")
            }
            return null
        }
        // With no sizes there is nothing to pass to forAdManagerAdView, so null is returned
        // without starting a load.
        if (adSizes.isEmpty()) {
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[queryGamAd] cannot query ad, no ad sizes")
            }
            return null
        }
        // The coroutine stays suspended until the loader reports either a loaded view or a load
        // failure; clicks never resume it.
        return suspendCoroutine { continuation ->
            if (Logger.isEnabled) {
                Log.d(logger.tag, "[queryGamAd] querying ad...")
            }
            // Start time and query ID are captured before building, so time_spent covers the whole
            // load and later click events can be tied to the inventory event.
            val startTimeMillis = System.currentTimeMillis()
            val adQueryId = UUID.randomUUID()
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forAdManagerAdView({ adView ->
                    val timeSpentMs = System.currentTimeMillis() - startTimeMillis
                    if (Logger.isEnabled) {
                        Log.d(logger.tag, "[queryGamAd] onAdManagerAdViewLoaded, took ${timeSpentMs}ms")
                    }
                    // Submitted only for successful loads; a failed load submits no inventory
                    // event.
                    val event = UsageEvent.create(UsageEvent.EventAction.inventory, UsageEvent.EventCategory.ad)
                    event.set(UsageEvent.CommonEventData.ad_query_id, adQueryId)
                    event.set(UsageEvent.CommonEventData.section_id, adQueryConfig.sectionId)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
                    val adSize = adView.adSize
                    // display_style is null when the loaded view reports no ad size.
                    event.set(
                        UsageEvent.CommonEventData.display_style,
                        adSize?.let { BannerSize.fromDimensions(it.width, it.height) }
                    )
                    event.set(UsageEvent.CommonEventData.flip_count, adPosition)
                    event.set(UsageEvent.CommonEventData.success, 1)
                    event.set(UsageEvent.CommonEventData.time_spent, timeSpentMs)
                    event.submit()
                    continuation.resume(adView)
                }, *adSizes)
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (Logger.isEnabled) {
                            Log.d(logger.tag, "[queryGamAd] onAdFailedToLoad")
                        }
                        continuation.resume(null)
                    }

                    override fun onAdClicked() {
                        if (Logger.isEnabled) {
                            Log.d(logger.tag, "[queryGamAd] onAdClicked")
                        }
                        // Click events reuse adQueryId and the section ID but carry no timing or
                        // position data.
                        val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.ad)
                        event.set(UsageEvent.CommonEventData.ad_query_id, adQueryId)
                        event.set(UsageEvent.CommonEventData.section_id, adQueryConfig.sectionId)
                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
                        event.submit()
                    }
                })
                .build()

            // The feed item's source URL, when there is an item, goes to
            // NativeAdHelper.buildAdRequest along with the merged targeting map.
            adLoader.loadAd(NativeAdHelper.buildAdRequest(item?.getSourceURL(), null, customTargetingParams))
        }
    }

    companion object {
        /**
         * Supplies the tag used by every log line in this class.
         */
        private val logger = Logger("ads")
    }
}
