package ads2

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/** How YouTube videos are played: in the YouTube app when it is installed, else in a web view. */
object YouTubeSupport {
    const val PLAYER_MODE_WEBVIEW = 0
    const val PLAYER_MODE_APP = 1

    private const val YOUTUBE_APP_PACKAGE = "com.google.android.youtube"

    @JvmStatic
    fun playerMode(): Int = try {
        FlipboardManager.instance.context.packageManager.getPackageInfo(YOUTUBE_APP_PACKAGE, 0)
        PLAYER_MODE_APP
    } catch (e: PackageManager.NameNotFoundException) {
        PLAYER_MODE_WEBVIEW
    }
}
