package ads2

import android.content.Context

/**
 * Opens a web address in the app's web view, titled by the page itself.
 */
object UrlOpener {
    @JvmStatic
    fun openUrl(context: Context, url: String?, navFrom: String?) {
        ActivityNavigator.openUrl(context, null, url, navFrom ?: "unknown")
    }
}
