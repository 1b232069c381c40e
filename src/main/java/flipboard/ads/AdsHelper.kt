package flipboard.ads

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.webkit.WebView
import flipboard.model.VendorVerification
import flipboard.service.FlipboardManager
import java.net.MalformedURLException
import java.net.URL
import viewability.AdViewabilitySession

/**
 * The app's side of ad viewability measurement: activates the measurement SDK, makes the sessions
 * for native, video and web ads, and puts the SDK's script into ad HTML.
 */
object AdsHelper {

    /** The SDK's service script, read once from raw resources. */
    @Volatile
    private var omidScript: String? = null

    /**
     * Activates the measurement SDK on first use. False while it is not active, so no session is
     * made.
     */
    fun isEnabled(): Boolean = AdViewabilitySession.activate(FlipboardManager.instance.context)

    fun createWebSession(adWebView: WebView): AdViewabilitySession {
        val session = AdViewabilitySession.createWebSession(adWebView)
        session.start()
        return session
    }

    /**
     * Each vendor's verification script goes to the session by its URL; a script without a URL is
     * skipped and a malformed one throws MalformedURLException.
     */
    @Throws(MalformedURLException::class)
    fun createNativeSession(
        nativeAdView: View,
        adContext: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean = false
    ): AdViewabilitySession {
        val verificationUrls = scripts.mapNotNull { it.javascriptResourceUrl }.map { URL(it) }
        val session = AdViewabilitySession.createNativeSession(nativeAdView, getOmidScript(adContext), verificationUrls, isVideo)
        session.start()
        return session
    }

    /**
     * Puts the SDK's script in a script tag right after the opening head tag, or after the opening
     * html tag when there is no head, or else at the start of the HTML.
     */
    fun injectOmidScript(context: Context, html: String): String {
        val scriptTag = "<script type=\"text/javascript\">${getOmidScript(context)}</script>"
        for (tag in listOf("<head", "<html")) {
            val start = html.indexOf(tag, ignoreCase = true)
            if (start >= 0) {
                val end = html.indexOf('>', start)
                if (end >= 0) {
                    return html.substring(0, end + 1) + scriptTag + html.substring(end + 1)
                }
            }
        }
        return scriptTag + html
    }

    /**
     * The media volume as a fraction from 0 to 1; 0 when the volume cannot be read.
     */
    fun getVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }

    private fun getOmidScript(context: Context): String {
        return omidScript ?: context.resources.openRawResource(R.raw.omsdk_v1).bufferedReader().use { it.readText() }.also {
            omidScript = it
        }
    }
}
