/*
 * Builds the key-value targeting sent with ad requests, reads ad spacing and preparation values
 * that a preference can override per device, records video ad progress and interaction metrics,
 * and runs the flow for reporting an ad. buildAdRequestParams is the core targeting builder, and
 * createTargetingKeys and getCustomTargeting both call it. trackQuartiles and the other tracking
 * methods log metrics through AdManager, fire third-party tracking URLs and forward player state
 * to a VideoAd measurement session. Reporting goes from reportAd2 to submitAdReport, then to
 * AdReportSuccessConsumer, then to uploadReportScreenshot, with each network step chained through
 * Rx consumers. The shared mutable state is the cached limit-ad-tracking answer and its failure
 * counter, and several tracking methods are synchronized on this object.
 */
package ads.reporting

import android.content.Context
import android.view.View
import ads.VideoAd
import ads2.ActionSheet
import ads2.AppRestarter
import ads2.DialogBuilders
import ads2.LocalTopicLocationManager
import ads2.VideoSourceResolver
import ads2.logNonFatal
import app.consent.ConsentManager
import app.prefs.ViewUtils
import app.settings.AdsSettingsFragment
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import text.applySchedulers
import okhttp3.RequestBody.Companion.toRequestBody
import extensions.unwrapResponse
import flipboard.abtest.ExperimentManager
import flipboard.ads.AdsHelper
import flipboard.app.flipping.AdViewabilityUtils
import flipboard.core.R
import flipboard.json.JsonUtils
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.AdUnitOverrides
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingHolder
import flipboard.service.FeatureFlags
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import kotlin.jvm.internal.Ref
import observers.EmptyConsumer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import io.reactivex.rxjava3.core.Observable

object AdRequestHelper {
    private val logger = Logger.create(javaClass.simpleName)
    /**
     * Cached answer from the advertising id client. It stays empty until a lookup succeeds and is
     * reset to empty when a lookup throws.
     */
    private var advertisingTrackingLimit: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed lookups. After three failures, AdTrackingLimitMapper stops calling the client
     * and answers from the still-empty cache, which yields false.
     */
    private var adFailureCount = 0

    /**
     * The button shows unless the remote config disables it.
     */
    val isAdReportButtonEnabled: Boolean
        get() = !ConfigLoader.getConfig().disableAdReportButton

    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            // The preference holds a string and defaults to "-1", which means no override. Any
            // parsed value of 0 or more wins over the config, including 0, which the config branch
            // can never produce. A non-numeric string makes toInt throw here.
            val override = AppPreferences.getSettingsPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
            return if (override > -1) {
                override
            } else {
                // The config value is clamped to at least 1, so a configured 0 yields 1. The
                // override branch above is not clamped.
                ConfigLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
            }
        }

    @JvmStatic
    val adPrepFlipping: Int
        get() {
            // Uses the same override pattern as the insertion ranges, but the config value is
            // returned without clamping, so a configured 0 stays 0.
            val override = AppPreferences.getSettingsPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
            return if (override > -1) {
                override
            } else {
                ConfigLoader.getConfig().adPrep
            }
        }

    val adPrepNgl: Int
        get() {
            // Follows the same rule as adPrepFlipping, with a separate preference key and config
            // field for the scrolling layout.
            val override = AppPreferences.getSettingsPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
            return if (override > -1) {
                override
            } else {
                ConfigLoader.getConfig().adPrepNGL
            }
        }

    @JvmStatic
    val adInsertionRange2: Int
        get() {
            // Uses the flipping-layout preference. As with the NGL range, only the config fallback
            // is clamped to at least 1.
            val override = AppPreferences.getSettingsPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
            return if (override > -1) {
                override
            } else {
                ConfigLoader.getConfig().adInsertionRange.coerceAtLeast(1)
            }
        }

    /**
     * Returns null when the section metadata carries no ad hints or the hints hold no GAM unit.
     */
    @JvmStatic
    fun getGamAdUnit(section: Section): AdUnit? = section.metadata.adHints?.gamAdUnit

    /**
     * The targeting of a preroll video: the key-values of a video ad request at the given position
     * outside a scrolling feed. The section id is set by the caller.
     */
    fun getCustomTargeting(adSectionId: String?, fromBriefing: Boolean, position: Int, isPreroll: Boolean, adUnit: AdUnit?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?, ad: Ad?) = buildAdRequestParams(false, fromBriefing, position, isPreroll, adUnit, brandSafetyTargetingKeys, ad)

    /**
     * The targeting of a detail banner ad: the key-values of an ad request at the given position,
     * with the section it is shown for and its ad category. Values that are not set are left out.
     */
    fun createTargetingKeys(
        originSectionIdentifier: String?,
        adCategory: Any?,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnitPath: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        isLat: String?,
    ): Map<String, Any> {
        // Builds the base targeting for a non-scrolling, non-briefing request with no
        // header-bidding ad. When isLat is non-null, it is sent as limit_ad_tracking.
        val kvs = buildAdRequestParams(false, false, adPosition, canPlaceVideoAd, adUnitPath, brandSafetyTargetingKeys, null, isLat).toMutableMap()
        // Section and category are written after the base map, so they overwrite any same-named
        // keys that came from the ad unit.
        originSectionIdentifier?.let { kvs["section_id"] = it }
        adCategory?.let { kvs["ad_category"] = it }
        // Drops entries whose value is null, narrowing the nullable-valued map from
        // buildAdRequestParams to the non-null map this method returns.
        return kvs.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
    }

    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad? = null,
        isLimitedAdTrackingEnabledValue: String? = null
    ): Map<String, Any?> {
        // Starts from a copy of the ad unit's own key-values, so the unit's map is left unchanged.
        // Every key set below replaces a same-named key from the unit.
        val kvs = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()

        // Flags are sent as the strings "1" and "0", while ad_position below is added as an Int.
        kvs.put("ngl", if (isScrolling) "1" else "0")

        if (isLimitedAdTrackingEnabledValue != null) {
            kvs.put("limit_ad_tracking", isLimitedAdTrackingEnabledValue)
        }

        kvs.put("ad_position", adPosition)

        // Video is allowed only when the autoplay flag is on, the video resolver permits it, and
        // the caller says the slot can hold video.
        val allowVideo = FeatureFlags.autoplay.isEnabled && VideoSourceResolver.isFtvAllowed() && canPlaceVideoAd
        kvs.put("autoplay_video_ok", if (allowVideo) "1" else "0")

        if (flintWinAd != null) {
            flintWinAd.flcpm?.let { flcpm ->
                AdManager.log.d("flint header bidding: flcpm $flcpm ad_type ${flintWinAd.ad_type} sub_type ${flintWinAd.sub_type} ")
                // A header-bidding price is added unless the winning ad is VAST video and video is
                // not allowed here. For example, a VAST bid with autoplay off adds no FLCPM, but
                // its bidder and ad id below are still added.
                if (!flintWinAd.isVast || allowVideo) {
                    // An override that is set replaces the bid's own price.
                    val flcpmOverride = AdUnitOverrides.flcpmOverride ?: flcpm
                    kvs.put("FLCPM", flcpmOverride)
                }
            }
            flintWinAd.flint_bidder?.let { kvs.put("flint_bidder", it) }
            flintWinAd.flint_ad_id?.let { kvs.put("flint_ad_id", it) }
        }

        // Briefing requests never get this key, because isBrandSafetyEnabled returns false for
        // them.
        if (isBrandSafetyEnabled(fromBriefing)) {
            kvs.put("brand_safety", "1")
        }
        if (brandSafetyTargetingKeys != null) {
            // Empty collections are left out rather than sent as empty values. The same holds for
            // the keywords, topics and URLs below.
            if (brandSafetyTargetingKeys.tags.isNotEmpty()) {
                kvs.put("brand_safety_tags", brandSafetyTargetingKeys.tags)
            }
            if (brandSafetyTargetingKeys.keywords.isNotEmpty()) {
                kvs["keywords"] = brandSafetyTargetingKeys.keywords
            }
            if (brandSafetyTargetingKeys.adjacentTopics.isNotEmpty()) {
                kvs["adjacent_topics"] = brandSafetyTargetingKeys.adjacentTopics
            }
            if (brandSafetyTargetingKeys.contentUrls.isNotEmpty()) {
                kvs["content_urls"] = brandSafetyTargetingKeys.contentUrls
            }
            brandSafetyTargetingKeys.firstContentUrl?.let { kvs["turl"] = it }
            // The Boolean is sent as "1" or "0". A null flag leaves the key out.
            brandSafetyTargetingKeys.isFirstUrlClean?.let { kvs["isFirstAdjacentItemClean"] = if (it) "1" else "0" }
        }

        // Connection type and the client experiment list are added to every request.
        kvs["connection"] = FlipboardManager.instance.networkManager.connectionType
        kvs["experiments"] = ExperimentManager.getClientExperimentList()

        kvs["app_id"] = FlipboardManager.instance.context.packageName
        // bundle_status is only ever set to "1". Otherwise the key is absent, not "0".
        if (ViewUtils.isBundle(FlipboardManager.instance.context)) {
            kvs["bundle_status"] = "1"
        }

        // Read from the no-backup preferences. With no stored id, no promotion key is sent.
        val promotionId = AppPreferences.getNoBackupPrefs().getString("install_promotion_id", null)
        if (promotionId != null) {
            kvs["promotion"] = promotionId
        }

        // The same GPP string is sent under both gpp and usnat_privacy. Each consent value is
        // added only when ConsentManager has one.
        ConsentManager.gppString?.let {
            kvs.put("gpp", it)
            kvs.put("usnat_privacy", it)
        }
        ConsentManager.gppSid?.let {
            kvs.put("gpp_sid", it)
        }
        ConsentManager.uspString?.let {
            kvs.put("us_privacy", it)
        }
        ConsentManager.gdprConsentString?.let {
            kvs.put("eu_privacy", it)
        }
        // Location and email keys are always present as "1" or "0", unlike the optional keys
        // above.
        val hasLocation = LocalTopicLocationManager.getLastLocation() != null
        val hasEmail = FlipboardManager.instance.user.hasFlipboardCredentials()
        kvs["has_location"] = if (hasLocation) "1" else "0"
        kvs["has_email"] = if (hasEmail) "1" else "0"
        val hasVerifiedEmail = FlipboardManager.instance.user.hasConfirmedEmail()
        kvs["has_verified_email"] = if (hasVerifiedEmail) "1" else "0"
        return kvs
    }

    private fun uploadReportScreenshot(
        s3Url: String,
        contentView: View,
        ad: FeedItem,
        reportingBody: AdReportingBody?,
        reportType: ReportReason
    ) {
        val ctx = contentView.context

        // A screenshot is captured for every reason except irrelevant. For that reason the upload
        // carries only the JSON parts.
        val viewabilitySession = if (reportType != ReportReason.irrelevant) {
            val backgroundColor = ViewUtils.resolveColor(ctx, R.attr.backgroundDefault)
            AdViewabilityUtils.createSession(ctx, backgroundColor).attach(contentView)
        } else { null }

        val adImageBody = if (viewabilitySession != null) {
            // Begin saving the image file
            val cacheDir = ctx.cacheDir
            val sb = StringBuilder(cacheDir.absolutePath)
            // Adds a separator before the file name when the cache path does not already end with
            // one.
            if (sb[sb.length - 1] != '/') { sb.append("/") }
            sb.append("report_ad_screenshot.jpg")
            val imageFile = File(sb.toString())
            // Deletes the file from an earlier report, so each report writes a fresh screenshot at
            // the same fixed path.
            imageFile.delete()
            try {
                imageFile.createNewFile()
                AppRestarter.saveBitmap(viewabilitySession.captureBitmap(), imageFile)
                // The request body reads from the saved file, so it holds the bitmap just captured
                // from the attached session.
                imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            } catch (ex: IOException) {
                logNonFatal(ex, "Failed to upload ad info to S3")
                null
            } finally {
                // Released in finally, so the session is freed whether the capture succeeded or
                // threw.
                AdViewabilityUtils.release(viewabilitySession)
            }
        } else { null }

        // Upload text report:
        val adJson = JsonUtils.toJson(ad)?.toRequestBody()
        // Either JSON part is null when toJson yields null. The upload that follows logs its
        // result and never reports back to the caller; internal builds also show the URL or an
        // error message.
        val reportingJson = JsonUtils.toJson(reportingBody)?.toRequestBody()

        // Upload report to S3
        FlipboardManager.instance.configProvider.apiService.uploadAdDataToS3(
            s3Url, VideoSourceResolver.getCachedFtvSet(), adImageBody, adJson, reportingJson
        )
            .unwrapResponse()
            .applySchedulers()
            .doOnNext(AdUploadSuccessConsumer(s3Url))
            .doOnError(AdUploadErrorConsumer)
            .subscribe(EmptyConsumer())
    }

    fun isLimitAdTrackingEnabled(context: Context): Observable<Boolean> {
        // Wraps the cached value as read at call time and resolves it in the mapper on the
        // subscriber's thread. The Play services lookup blocks and is not allowed on the main
        // thread, so callers need a background scheduler.
        return Observable.just<Optional<Boolean>>(advertisingTrackingLimit).map(AdTrackingLimitMapper(context))
    }

    /**
     * Joins entries with "&". For example, {a=[x, y], b=3} gives "a=x,y&b=3".
     */
    fun toQueryString(map: Map<String, Any>): String = map.entries.joinToString("&", transform = ::formatQueryEntry)

    @Suppress("UNCHECKED_CAST")
    private fun formatQueryEntry(entry: Map.Entry<String, Any>): CharSequence {
        val (key, value) = entry
        // Collections are joined with commas, and any other value uses its string form.
        return when (value) {
            is Collection<*> -> "$key=${(value as? Collection<String>)?.joinToString(",")}"
            else ->  "$key=$value"
        }
    }

    @JvmStatic
    fun isGamOnlyAdUnit(gamAdUnitId: String?): Boolean =
        if (gamAdUnitId == null) {
            false
        } else {
            // True when the id starts with any configured prefix. For example, with prefixes
            // ["abc"], "abcdef" matches and "xabc" does not. A null id gives false.
            ConfigLoader.getConfig().gamOnlyUnitIdPrefixes.any { gamAdUnitId.startsWith(it) }
        }

    fun isVersionAtLeast(checkVersion: String?, fromBriefing: Boolean): Boolean =
        if (checkVersion == null) {
            false
        } else {
            // Compares parsed version codes. The result is true when the given version is at or
            // below a fixed threshold, which differs between briefing and the main app. A null
            // version gives false.
            FlipboardManager.instance.parseVersionCode(checkVersion) <=
                    FlipboardManager.instance.parseVersionCode(
                        if (fromBriefing) { "3.4.10" } else { "4.3.40" }
                    )
        }

    /**
     * Brand safety applies only on phones with a US locale, outside briefing, when the configured
     * minimum app version allows it.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        // Both language and country must match the US locale, so en_GB fails on its country.
        val isUsLocale = Locale.getDefault().language == Locale.US.language &&
                Locale.getDefault().country == Locale.US.country
        // Tablets never get brand safety, whatever their locale or version.
        if (FlipboardManager.instance.isTablet) {
            return false
        }
        return if (!fromBriefing && isUsLocale) {
            // Here fromBriefing is false, so the main-app threshold is the one used in the version
            // check.
            isVersionAtLeast(ConfigSettingHolder.getConfigSetting().adBrandSafetyMinAppVersion, fromBriefing)
        } else {
            false
        }
    }

    @JvmStatic
    @Synchronized
    fun firePauseTracking(metricValues: AdMetricValues?, ad: Ad?, tracking: List<Tracking>?, fromBriefing: Boolean) {
        // Logs the pause metric, then fires the pause URLs of the first tracking entry that has
        // any. A null tracking list fires nothing.
        AdManager.logSimpleAdMetric(metricValues?.pause, ad, true, fromBriefing)
        fireTrackingUrls(tracking?.firstOrNull { it.pause != null }?.pause)
    }

    @JvmStatic
    fun trackVideoProgress(
        feedItem: FeedItem?,
        positionPercentage: Int,
        metricValues: AdMetricValues?,
        omidSessionInfo: VideoAd?,
        videoDurationSeconds: Float,
        context: Context?,
        trackingSet: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        isFullscreenMode: Boolean,
        isInBriefing: Boolean
    ) = trackQuartiles(feedItem, positionPercentage, metricValues, omidSessionInfo,videoDurationSeconds, context, trackingSet, firedQuartileMetrics, isFullscreenMode, isInBriefing, false)

    @JvmStatic
    @Synchronized
    fun trackQuartiles(
        feedItem: FeedItem? = null,
        position: Int,
        metricValues: AdMetricValues?,
        omidSessionInfo: VideoAd? = null,
        duration: Float = 0f,
        context: Context? = null,
        tracking: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        isExpandMode: Boolean,
        fromBriefing: Boolean,
        isPersistent: Boolean = false
    ) {
        // Out-of-range percentages get a non-fatal log and nothing else. firedQuartileMetrics
        // needs at least five slots, for indexes 0 to 4.
        if (position !in 0..100) {
            logNonFatal(IllegalStateException("Position percentage is wrong $position"))
            return
        }

        // build a list of provided quartile/position
        val currentQuartile = position / 25
        // Walks back from the current quartile and stops at the first one already fired, so
        // skipped quartiles catch up in descending order. For example, fired = [true, false,
        // false, false, false] with position 60 gives quartile 2 and the list [2, 1]; index 0 ends
        // the walk.
        val quartilesToFire = (currentQuartile downTo 0)
            .takeWhile { index -> !firedQuartileMetrics[index] } // Avoid forwarding quartiles we tracked before
            .toList()

        for (quartile in quartilesToFire) {
            // With no metric values, nothing is marked fired, so these quartiles are tried again
            // on a later call.
            if (metricValues == null) {
                continue
            }
            with(firedQuartileMetrics) {
                // Marked before any logging, so a repeated call at the same position does not fire
                // this quartile again.
                this[quartile] = true
            }

            val event = metricValues.getImpressionForPosition(quartile)
            AdManager.logAdMetricNow(event, null, false, isExpandMode, fromBriefing)

            // With no tracking list, the quartile is still logged and marked fired. No URLs are
            // fired, and no measurement calls or analytics events are sent.
            tracking?.let { trackingList ->
                when (quartile) {
                    0 -> {
                        val startUrl = trackingList.firstOrNull { it.start != null }?.start
                        fireTrackingUrls(startUrl)
                        // Volume falls back to 0 when no context is given.
                        val volume = if (context != null) AdsHelper.getVolume(context) else 0f
                        // Measurement calls are posted to the main thread, while URL firing and
                        // metric logging run on the calling thread.
                        FlipboardManager.instance.runFunctionOnMainThread { omidStart(omidSessionInfo, duration, volume) }

                        // For a header-bidding ad, the impression combines its own impression URLs
                        // with those of its VAST ad. This happens only at quartile 0.
                        if (feedItem != null) {
                            feedItem.flintAd?.let { flintAd ->
                                val trackingUrls = mutableListOf<String>()
                                flintAd.impression_tracking_urls?.let { trackingUrls.addAll(it) }
                                feedItem.vast?.ad?.impression?.let { trackingUrls.addAll(it) }
                                AdManager.logAdImpression(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, trackingUrls, flintAd, null)
                                FlipboardManager.instance.runFunctionOnMainThread { omidImpression(omidSessionInfo) }
                            }
                        }
                        // The persistent start event is sent only when the caller marks the ad
                        // persistent; trackVideoProgress always passes false.
                        if (isPersistent) {
                            FlipboardManager.instance.firebaseAnalytics.logEvent("see_persistent_video_ad", null)
                        }
                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                    }
                    1 -> {
                        val firstQuartile = trackingList.firstOrNull { it.firstQuartile != null }?.firstQuartile
                        fireTrackingUrls(firstQuartile)
                        FlipboardManager.instance.runFunctionOnMainThread { omidFirstQuartile(omidSessionInfo) }
                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                    }
                    2 -> {
                        val midpoint = trackingList.firstOrNull { it.midpoint != null }?.midpoint
                        fireTrackingUrls(midpoint)
                        FlipboardManager.instance.runFunctionOnMainThread { omidMidpoint(omidSessionInfo) }
                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                    }
                    3 -> {
                        val thirdQuartile = trackingList.firstOrNull { it.thirdQuartile != null }?.thirdQuartile
                        fireTrackingUrls(thirdQuartile)
                        FlipboardManager.instance.runFunctionOnMainThread { omidThirdQuartile(omidSessionInfo) }
                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                    }
                    4 -> {
                        val completeUrl = trackingList.firstOrNull { it.complete != null }?.complete
                        fireTrackingUrls(completeUrl)
                        FlipboardManager.instance.runFunctionOnMainThread { omidComplete(omidSessionInfo) }
                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)
                        if (isPersistent) {
                            FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_completed", null)
                        }
                    }
                }
            }
        }
    }

    private fun omidStart(videoAd: VideoAd?, videoDurationSeconds: Float, volume: Float) {
        videoAd?.setVideoState(videoDurationSeconds, volume)
    }

    private fun omidComplete(videoAd: VideoAd?) {
        videoAd?.play()
    }

    private fun omidImpression(videoAd: VideoAd?) {
        videoAd?.sendImpression()
    }

    private fun omidFirstQuartile(videoAd: VideoAd?) {
        videoAd?.resume()
    }

    private fun omidMidpoint(videoAd: VideoAd?) {
        videoAd?.skip()
    }

    private fun omidThirdQuartile(videoAd: VideoAd?) {
        videoAd?.finish()
    }

    @JvmStatic
    @Synchronized
    fun fireRewindTracking(metricValues: AdMetricValues?, ad: Ad?, fromBriefing: Boolean) {
        // Logs only the rewind metric. Unlike pause and fullscreen, no tracking URLs are fired.
        AdManager.logSimpleAdMetric(metricValues?.rewind, ad, true, fromBriefing)
    }

    @Synchronized
    fun fireFullscreenTracking(
        metricValues: AdMetricValues?,
        ad: Ad?,
        omidSessionInfo: VideoAd? = null,
        tracking: List<Tracking>? = null,
        fromBriefing: Boolean
    ) {
        // Logs the expand metric, notifies the measurement session, then fires fullscreen URLs
        // from the first entry that has them.
        AdManager.logSimpleAdMetric(metricValues?.tap_to_expand, ad, true, fromBriefing)
        omidSessionInfo?.expand()
        fireTrackingUrls(tracking?.firstOrNull { it.fullscreen != null }?.fullscreen)
    }

    /**
     * A null list does nothing. Otherwise AdManager fires every URL in it.
     */
    private fun fireTrackingUrls(urls: List<String>?) = urls?.let(AdManager::fireTrackingUrls)

    private fun submitAdReport(
            context: Context,
            section: Section?,
            ad: FeedItem,
            adReportingType: ReportReason,
            contentView: View
    ) {
        // Display fields come from the item the ad refers to, when there is one. Advertiser,
        // adapter, prices and ids are read from the ad itself.
        val refersItem = ad.refersTo ?: ad
        val title = refersItem.strippedTitle

        // The excerpt falls back to the subtitle, then to the caption.
        val excerpt = refersItem.strippedExcerptText ?: refersItem.subtitle ?: refersItem.caption

        val advertiser = ad.dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName
        // Uses the adapter class of the held ad first, then the one from the native ad's response
        // info.
        val dfpAdapter = ad.adHolder?.ad?.mediationAdapterClassName ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName

        val imgUrl = refersItem.image?.image ?: refersItem.availableImage?.image

        val costPerClick = ad.clickValue
        val costPerMille = ad.impressionValue

        val flintId = ad.flintAd?.flint_ad_id
        val flintOrderId = ad.flintAd?.orderId

        // Null when there is no section or the section has no GAM ad unit.
        val gamAdUnitId = section?.let { getGamAdUnit(it) }?.unit_id
        val adReportingBody = AdReportingBody(
                title,
                excerpt,
                advertiser,
                dfpAdapter,
                imgUrl,
                costPerClick,
                costPerMille,
                flintId,
                flintOrderId,
                gamAdUnitId
        )
        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val sectionIdentifier = section?.sectionId

        // Internal builds always upload the screenshot, even when the config disables attachments.
        val shouldUploadScreenshot = !ConfigLoader.getConfig().disableAdReportAttachmentUpload ||
                FlipboardManager.instance.isInternalBuild

        // The server report needs both a query id and a section id. Without either, only a
        // non-fatal log is recorded and no upload happens.
        if (queryId != null && sectionIdentifier != null) {
            FlipboardManager.instance.configProvider
                    .apiService
                    .reportAd(queryId, sectionIdentifier, adReportingType.name, shouldUploadScreenshot, adReportingBody.wrapper)
                    .unwrapResponse()
                    .applySchedulers()
                    .doOnNext(
                            AdReportSuccessConsumer(
                                    adReportingBody,
                                    shouldUploadScreenshot,
                                    contentView,
                                    ad,
                                    adReportingType
                            )
                    )
                    .doOnError(
                            AdReportErrorConsumer
                    )
                    .subscribe(EmptyConsumer())
        } else {
            logNonFatal(RuntimeException("No queryId To report ad with"))
        }

        // The thank-you snackbar shows right away, whether or not the report was sent or later
        // succeeds.
        AppRestarter.showFeedbackSnackbar(contentView, context, R.string.thank_you_feedback, null)
    }

    /**
     * Runs when the report call succeeds. Only then is the screenshot upload started, and only if
     * the response has a presigned URL and uploads were allowed when the report began.
     */
    private class AdReportSuccessConsumer(
            private val body: AdReportingBody,
            private val attachUpload: Boolean,
            private val view: View,
            private val item: FeedItem,
            private val reportType: ReportReason
    ) : Consumer<AdReportResponse> {
        override fun accept(adReportResponse : AdReportResponse) {
            logger.info("Successfully reported ad %s", body.toString())
            // Upload ad report's screenshot
            adReportResponse.presignedUrl?.let {
                if (attachUpload) {
                    uploadReportScreenshot(it, view, item, body, reportType)
                }
            }
        }
    }

    /**
     * Error branch of the report chain. It logs the failure non-fatally and starts no upload.
     */
    private object AdReportErrorConsumer : Consumer<Throwable> {
        override fun accept(error : Throwable) {
            logNonFatal(error, "Error reporting ad")
        }
    }

    /**
     * Logs success. On internal builds it also shows the upload URL as a debug message.
     */
    private class AdUploadSuccessConsumer(private val s3Url: String) : Consumer<Response<ResponseBody>> {
        override fun accept(uploadResponse: Response<ResponseBody>) {
            logger.info("Successfully uploaded ad info")

            if (FlipboardManager.instance.isInternalBuild) {
                AdsSettingsFragment.showDebugMessage(s3Url)
            }
        }
    }

    /**
     * Logs the upload failure and, on internal builds, shows a generic debug message.
     */
    private object AdUploadErrorConsumer : Consumer<Throwable> {
        override fun accept(error : Throwable) {
            logNonFatal(error, "Error reporting ad")

            if (FlipboardManager.instance.isInternalBuild) {
                AdsSettingsFragment.showDebugMessage("There was an error uploading the ad payload")
            }
        }
    }

    /**
     * Resolves the limit-ad-tracking flag. A cached value is returned as is; otherwise the client
     * is asked, but only while fewer than three lookups have failed.
     */
    private class AdTrackingLimitMapper(private val context: Context) : Function<Optional<Boolean>, Boolean> {
        override fun apply(value: Optional<Boolean>): Boolean {
            // For example, after three failures with nothing cached, the value is empty and the
            // count is 3. The else branch then returns false without a lookup.
            return if (!value.isPresent && adFailureCount < 3) {
                try {
                    advertisingTrackingLimit = Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled)
                } catch (ex: Exception) {
                    // Each failed lookup counts toward the limit of three and makes this call
                    // return false.
                    adFailureCount++
                    Logger.main.d("Play Services not available")
                    advertisingTrackingLimit = Optional.empty()
                    return false
                }
                // Returns the value just cached, so later calls skip the lookup.
                advertisingTrackingLimit.get()
            } else {
                value.orElse(false)
            }
        }
    }

    /**
     * Shows the list of reasons, asks for confirmation, and records an enter usage event plus one
     * exit event per sheet.
     */
    fun reportAd2(context: Context, section: Section?, ad: FeedItem, contentView: View) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.general
        )

        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        // The query id is attached only when the held ad has one.
        ad.adHolder?.ad?.queryId?.let {
            event.set(UsageEvent.CommonEventData.ad_query_id, it)
        }

        val actionSheet = ActionSheet.create(context)
        // Set only after a confirmed report, so the dismiss listener can record success as 1 or 0.
        val reported = Ref.BooleanRef()

        // Each reason opens a confirmation dialog. Cancelling dismisses the sheet without
        // reporting.
        val onSelected: (ReportReason) -> Unit = { reportType ->
            DialogBuilders.withTitle(AlertDialogBuilder(context), R.string.ad_reporting_confirm_alert_title)
                .setNegativeButton(R.string.cancel_button) { _, _ ->
                    actionSheet.dismiss()
                }
                .setPositiveButton(R.string.flag_inappropriate) { _, _ ->
                    submitAdReport(context, section, ad, reportType, contentView)
                    event.set(UsageEvent.CommonEventData.method, reportType.name)
                    // Set before dismiss, because dismissing runs the listener that reads this
                    // flag and submits the event.
                    reported.element = true
                    actionSheet.dismiss()
                }
                .show()
        }

        actionSheet.addHeaderResource(R.string.ad_reporting_title)

        actionSheet.addActionWithResources(
            R.string.ad_reporting_deceptive,
            isSelected = false
        ) { onSelected(ReportReason.deceptive) }

        actionSheet.addActionWithResources(
            R.string.ad_reporting_broken,
            isSelected = false
        ) { onSelected(ReportReason.broken) }

        actionSheet.addActionWithResources(
            R.string.ad_reporting_irrelevant,
            isSelected = false
        ) { onSelected(ReportReason.irrelevant) }

        actionSheet.addActionWithResources(
            R.string.ad_reporting_inappropriate,
            isSelected = false
        ) { onSelected(ReportReason.inappropriate) }

        // The scam label maps to ReportReason.fake.
        actionSheet.addActionWithResources(
            R.string.ad_reporting_scam,
            isSelected = false
        ) { onSelected(ReportReason.fake) }

        // The exit event is submitted on every dismissal. It carries a method only when a report
        // was confirmed.
        actionSheet.setOnDismissListener {
            event.set(UsageEvent.CommonEventData.success, if (reported.element) 1 else 0)
            event.submit()
        }
        actionSheet.show()

        // The enter event is submitted right after the sheet opens, separately from the exit event
        // sent on dismissal.
        val enterEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        )
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(UsageEvent.CommonEventData.ad_query_id, it)
        }
        enterEvent.submit()
    }
}
