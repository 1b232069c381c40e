package ads2

import android.content.Context
import android.net.Uri
import flipboard.model.Ad
import flipboard.service.FlipboardUrlHandler

/**
 * Opens a link that came with a referral or an ad: the app's own links in the app, any other
 * link in the app that handles it. A null link opens nothing.
 */
object AdLinkOpener {
    @JvmStatic
    fun open(context: Context, url: String?, navFrom: String, referringAd: Ad?) {
        if (url.isNullOrEmpty()) {
            return
        }
        FlipboardUrlHandler.open(context, Uri.parse(url), navFrom, referringAd, null)
    }
}
