/*
 * Builds the IMA ads loader and the preroll video ad tag URI. buildPrerollUri starts from the
 * preroll tag in the config settings and decodes that tag's existing cust_params. It adds item,
 * section, VAST-ad and custom-targeting key-values, then writes them all back as one cust_params
 * query parameter. It then rewrites description_url, the ad unit and the privacy parameters on the
 * same URL builder and returns the parsed Uri. createAdsLoader sets the device language and the
 * caller's event and error listeners on the loader.
 */
package flipboard.util

import androidx.media3.exoplayer.ima.ImaAdsLoader
import ads.reporting.AdRequestHelper
import ads.reporting.BrandSafetyTargetingKeys
import android.content.Context
import android.net.Uri
import android.util.Log
import app.consent.ConsentManager
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import text.PageKeyEncoder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigSettingHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ImaAdsHelper {
    private val logger = Logger.createLogger("ima_video_helper")
    private const val DESCRIPTION_URL_PLACEHOLDER = "[placeholder]"

    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        settings.language = Locale.getDefault().language
        val builder = ImaAdsLoader.Builder(context)
        builder.setImaSdkSettings(settings)
        builder.setAdEventListener(adEventListener)
        builder.setAdErrorListener(adErrorListener)
        return builder.build()
    }
    /**
     * Maps a duration to a size bucket by inclusive ranges. For example, 200 falls in 181..420 and
     * gives "m", while negative values and anything from 1200 up fall through to "lf".
     */
    private fun Long.durationBucket(): String {
        val duration = this
        return when {
            duration in 0L..60L -> "xs"
            duration in 61L..180L -> "s"
            duration in 181L..420L -> "m"
            duration in 421L..720L -> "l"
            duration in 721L..1199L -> "xl"
            else -> "lf"
        }
    }

    fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Uri? {
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${logger.name}",
                "Preroll video tag [before]: ${ConfigSettingHolder.getConfigSetting().prerollVideoAdTag}")
        }

        // If the configured tag does not parse as an HTTP or HTTPS URL, no preroll URI is built
        // and callers get null.
        val serverTag = ConfigSettingHolder.getConfigSetting().prerollVideoAdTag.toHttpUrlOrNull() ?: return null

        val tag = serverTag.newBuilder()

        // A linked map keeps insertion order, so keys that came from the server tag stay first; a
        // later write to the same key replaces the value but keeps the key's position.
        val custParams = linkedMapOf<String, String>()

        // Each decoded pair is split on "=". "a=b" is kept and a bare "a" is dropped; for "a=b=c"
        // only "b" survives, because only the first two parts are read.
        PageKeyEncoder.decodeNullable(serverTag.queryParameter("cust_params"))
            ?.run { split("&") }
            ?.forEach { param ->
                val paramParts = param.split("=")
                if (paramParts.size > 1) {
                    custParams[paramParts[0]] = paramParts[1]
                }
            }
        feedItem.partnerID?.let { custParams["publisher_id"] = it }

        // video duration bucket
        custParams["video_duration"] = feedItem.duration.durationBucket()
        custParams["section_id"] = section.sectionId

        // An item with no related topics writes an empty topics value rather than leaving the key
        // out.
        custParams["topics"] = feedItem.relatedTopicTags.joinToString(",")

        // override FlCPM for VAST ads
        if (ad != null && ad.isVast) {
            // A configured override wins over the ad's own flcpm; when both are null, no FLCPM key
            // is written.
            val flcpm = AdUnitOverrides.flcpmOverride ?: ad.flcpm
            if (flcpm != null) {
                custParams["FLCPM"] = flcpm
            }
            ad.item?.vastCDNKey?.let {
                custParams["vastCDNKey"] = it
            }
        }

        // custom targeting key-values
        val targetingMap = AdRequestHelper.getCustomTargeting(
            section.adSectionId,
            FlipboardManager.instance.isBoxer,
            position = 0,
            isPreroll = true,
            AdRequestHelper.getGamAdUnit(section),
            brandSafetyTargetingKeys = brandSafetyTargetingKeys,
            ad = ad
        )
        // Targeting entries are written after the item keys, so a targeting key with the same name
        // replaces the earlier value. A collection such as [a, b] becomes "a,b".
        for (entry in targetingMap) {
            // join collection values into a comma-separated list
            if (entry.value is Collection<*>) {
                custParams[entry.key] = (entry.value as Collection<*>).joinToString(",")
            } else {
                custParams[entry.key] = entry.value.toString()
            }
        }

        // Pairs are joined raw as key=value&key=value. This replaces the original cust_params, and
        // the URL builder encodes the whole string as one value.
        tag.setQueryParameter("cust_params", custParams.entries.joinToString("&") { "${it.key}=${it.value}" })

        // resolve description_url placeholder to source URL
        serverTag.queryParameter("description_url")?.also {
            // Only an exact placeholder value is replaced, and if the item has no source URL the
            // placeholder stays as it was.
            if (it == DESCRIPTION_URL_PLACEHOLDER) {
                tag.setQueryParameter("description_url", feedItem.sourceURL ?: it)
            }
        }

        // preroll AdUnit ID override
        AdUnitOverrides.prerollUnitIdOverride?.run {
            tag.setQueryParameter("iu", this)
        }

        // ccpa (us privacy)
        ConsentManager.uspString?.run {
            tag.setQueryParameter("us_privacy", this)
        }

        // gdpr: (set non-personalized ads when no consent)
        if (ConsentManager.gdprConsentString == null) {
            tag.setQueryParameter("npa", "1")
        }

        val uri = tag.toString()
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${logger.name}",
                "Preroll video tag [after] : $uri")
        }

        return Uri.parse(uri)
    }
}
