package flipboard.service

import android.content.Context
import android.net.Uri
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import text.ColorUtils

/**
 * Opens the app's own links (scheme "flipboard"): "showSection/<section id>" opens the section,
 * with the optional query parameters title, imageURL and referrer (the route reported instead of
 * the caller's); "addsection/<section id>" follows the section, with the optional title.
 */
object FlipboardUrlHandler {
    private const val SCHEME = "flipboard"

    /**
     * Returns false when the link is not one of the app's own, so that the caller opens it some
     * other way. An ad or section the link was found in is reported as the referral.
     */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String, referringAd: Ad?, referringSection: Section?): Boolean {
        if (!SCHEME.equals(uri.scheme, ignoreCase = true)) {
            return false
        }
        val sectionId = uri.lastPathSegment
        return when {
            "showSection".equals(uri.host, ignoreCase = true) && !sectionId.isNullOrEmpty() -> {
                val referrer = uri.getQueryParameter("referrer")
                SectionLauncher.fromSectionWithReferral(sectionId, null, uri.getQueryParameter("title"), SCHEME, uri.getQueryParameter("imageURL"), referringAd, referringSection)
                    .start(context, if (referrer.isNullOrEmpty()) navFrom else referrer)
                true
            }
            "addsection".equals(uri.host, ignoreCase = true) && !sectionId.isNullOrEmpty() -> {
                handleAddSection(context, uri)
                true
            }
            else -> false
        }
    }

    @JvmStatic
    fun handle(context: Context, uri: Uri, navFrom: String, referringAd: Ad?, referringSection: Section?): Boolean = handleUrl(context, uri, navFrom, referringAd, referringSection)

    @JvmStatic
    fun handleUri(context: Context, uri: Uri, navFrom: String, referringAd: Ad?, referringSection: Section?): Boolean = handleUrl(context, uri, navFrom, referringAd, referringSection)

    /**
     * Opens the link: the app's own links in the app, any other link in the app that handles it.
     */
    @JvmStatic
    fun open(context: Context, uri: Uri, navFrom: String, referringAd: Ad?, referringSection: Section?) {
        if (!handleUrl(context, uri, navFrom, referringAd, referringSection)) {
            ColorUtils.launchUri(context, uri)
        }
    }

    /**
     * Follows the section the "addsection" link names. The referrer query parameter is reported as
     * the route, or "app_link" without one.
     */
    @JvmStatic
    fun handleAddSection(context: Context, uri: Uri) {
        val sectionId = uri.lastPathSegment
        if (sectionId.isNullOrEmpty()) {
            return
        }
        val referrer = uri.getQueryParameter("referrer")
        val navFrom = if (referrer.isNullOrEmpty()) "app_link" else referrer
        val user = FlipboardManager.instance.user
        val section = user.getSectionById(sectionId, null, uri.getQueryParameter("title"), SCHEME, uri.getQueryParameter("imageURL"), false)
        user.subscribeSectionAsync(section, true, true, navFrom, null, null, null, null)
    }
}
