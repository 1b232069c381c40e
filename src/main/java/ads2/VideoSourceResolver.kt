package ads2

import android.net.Uri
import io.reactivex.rxjava3.functions.Consumer
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import java.util.concurrent.TimeUnit
import text.observeOnMain
import text.subscribeOnIo
import observers.EmptyConsumer
import okhttp3.Request
import io.reactivex.rxjava3.core.Observable

/**
 * Decides how a video is played and keeps the cached FTV cookie set up to date.
 */
object VideoSourceResolver {
    /**
     * 86,400,000 ms; the cached set is refetched once it is at least this old.
     */
    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)

    /**
     * Check if FTV usage is allowed by currently active network.
     *
     * @return true unless the network is metered or restricted.
     */
    @JvmStatic
    fun isFtvAllowed(): Boolean {
        val manager = FlipboardManager.instance
        val networkManager = manager.networkManager
        return !networkManager.isMetered() && !networkManager.isRestricted()
    }

    /**
     * Blocking call, used only inside the IO-scheduled callable in refreshFtvSet; execute() throws
     * on network failure, and use closes the response.
     */
    private fun fetchFtvCookieDomains(): Set<String> {
        val request = Request.Builder().url("https://c.ms.newsapp.example/c").build()
        return FlipboardManager.instance.networkClient.okHttpClient.newCall(request).execute().use {
            // Keeps the name=value part of each matching Set-Cookie header, e.g. "a=1; Domain=...;
            // Path=/" becomes "a=1".
            it.headers.values("Set-Cookie")
                .filter { it.contains("Domain=ms.newsapp.example") }
                .map { it.split(";")[0] }
                .toSet()
        }
    }

    /**
     * Returns null when nothing has been saved under this key.
     */
    fun getCachedFtvSet(): Set<String>? =
        SettingsPreferences.getSettingsPrefs().getStringSet("pref_key_ftv_c_set", null)

    private object FtvSetSaver : Consumer<Set<String>> {
        override fun accept(t: Set<String>) {
            saveFtvSet(t)
        }

        // Set and timestamp are written in one edit, so the age check sees them change together.
        private fun saveFtvSet(set: Set<String>) {
            val prefs = SettingsPreferences.getSettingsPrefs()
            val editor = prefs.edit()
            editor.putStringSet("pref_key_ftv_c_set", set)
            editor.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
            editor.apply()
        }
    }

    /**
     * Determine what kind of video player to use for the given video url and service.
     *
     * @param videoUrl the url of the video.
     * @return a [VideoPlayerType] indicating what kind of video player to use.
     */
    fun resolvePlayerType(
        videoUrl: String?,
        mimeType: String?,
        service: String?,
        h264Url: String?
    ): VideoPlayerType {
        val videoRemoteUrl = videoUrl
        if (videoRemoteUrl == null) {
            return VideoPlayerType.INVALID
        }
        val videoUri = Uri.parse(videoRemoteUrl)
        val videoHost = videoUri.host
        return when {
            // Checked first, so a YouTube host wins over the native check below; any player mode
            // other than 1 falls back to the web view.
            service == "youtube" || (videoHost != null && videoHost.contains("youtube.com")) ->
                if (YouTubeSupport.playerMode() == 1) VideoPlayerType.YOUTUBE_APP
                else VideoPlayerType.YOUTUBE_WEBVIEW

            service == "flipboard" && (h264Url != null || canPlayNatively(videoUri, mimeType)) ->
                VideoPlayerType.NATIVE

            else -> {
                // Unmatched links on this host get INVALID rather than a web view.
                if (videoHost != null && videoHost.contains("newsapp.example")) {
                    VideoPlayerType.INVALID
                } else {
                    VideoPlayerType.WEBVIEW
                }
            }
        }
    }

    /**
     * Uri.path excludes the query, so "clip.mp4?x=1" still matches; the extension match is
     * case-sensitive.
     */
    fun canPlayNatively(videoUri: Uri, mimeType: String?): Boolean =
        ConfigLoader.getConfig().allowedVideoFileExtensions.any { videoUri.path?.endsWith(it) == true }
            || (mimeType != null && ConfigLoader.getConfig().allowedVideoMimeTypes.contains(mimeType))

    /**
     * Fetch or reuse the FTV set cached.
     *
     * @param forceFetch fetch even when a recent cached set exists.
     */
    fun refreshFtvSet(forceFetch: Boolean) {
        if (FlipboardManager.instance.user.isFtvEnabled()) {
            val prefs = SettingsPreferences.getSettingsPrefs()
            val lastFetchTimestamp = prefs.getLong("pref_key_ftv_c_last_fetch_timestamp", 0)
            // A missing timestamp reads as 0, so it always counts as stale; an empty cached set
            // also forces a fetch.
            if (!forceFetch && getCachedFtvSet()?.isNotEmpty() == true && System.currentTimeMillis() - lastFetchTimestamp < ONE_DAY_MILLIS) {
                // No need to fetch if the cached set is not empty and less than a day old.
                return
            }
            Observable.fromCallable {
                fetchFtvCookieDomains()
            }
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext(FtvSetSaver)
                .subscribe(EmptyConsumer())
        }
    }

    enum class VideoPlayerType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }
}
