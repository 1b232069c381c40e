/*
 * Extends the native ad for video, always creating the session with isVideo true, and drives a
 * video player built from that session. Playback calls go through a nullable player field that
 * pause clears. load reports the video load event with its config and shares the started flag with
 * start. Whichever of the two runs first sends the only load event.
 */
package ads

import android.content.Context
import android.view.View
import flipboard.ads.AdsHelper
import flipboard.model.VendorVerification
import java.net.MalformedURLException
import video.Placement
import video.VideoAdConfig
import video.VideoPlayer
import video.ViewState

class VideoAd @Throws(MalformedURLException::class) private constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>
) : NativeAd(nativeAdView, adContext, scripts, true) {

    companion object Factory {

        fun create(
            nativeAdView: View,
            adContext: Context,
            scripts: List<VendorVerification>
        ) = runSafeNullable {
            if (AdsHelper.isEnabled()) {
                VideoAd(
                    nativeAdView,
                    adContext,
                    scripts
                )
            } else null
        }
    }

    /**
     * Built from session, which the parent constructor has already set.
     */
    private var controller: VideoPlayer? = VideoPlayer.create(session)

    override fun pause() = runSafe {
        // Clearing the player turns every later player call, resume included, into a no-op.
        controller = null
        super.pause()
    }

    /*
     * Video player events
     * */

    fun play() = runSafeNullable {
        controller?.play()
    }

    fun resume() = runSafeNullable {
        controller?.resume()
    }

    fun load(autoPlay: Boolean) = runSafeNullable {
        if (!started) {
            // Only reached while started is false, so the autoPlay of any later load call is
            // ignored.
            val config = VideoAdConfig.create(autoPlay, Placement.STANDALONE)
            helper.onVideoLoaded(config)
            started = true
        }
    }

    /*
     * Video playback events
     * */

    fun skip() = runSafeNullable {
        controller?.skip()
    }

    fun mute() = runSafeNullable {
        controller?.mute()
    }

    fun collapse() = runSafeNullable {
        controller?.setViewState(ViewState.COLLAPSED)
    }

    fun expand() = runSafeNullable {
        controller?.setViewState(ViewState.EXPANDED)
    }

    fun close() = runSafeNullable {
        controller?.close()
    }

    fun setVideoState(duration: Float, volume: Float) = runSafeNullable {
        controller?.setVideoState(duration, volume)
    }

    fun finish() = runSafeNullable {
        controller?.finish()
    }

    /** The impression: reports loading first if load or start has not yet. */
    fun sendImpression() = start()
}
