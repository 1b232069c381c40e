package ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens the app's screens: each call starts the activity that shows what it names. */
object ActivityNavigator {

    private const val REQUEST_CREATE_BOARD = 1338

    /**
     * Shows the web page at [url] in the item screen. The page shows its own title. Nothing
     * happens without a context (a fragment that is no longer attached).
     */
    @JvmStatic
    fun openUrl(context: Context?, title: String?, url: String?, navFrom: String) {
        context ?: return
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("detail_open_url", url)
            .putExtra("flipboard_nav_from", navFrom)
        start(context, intent)
    }

    /** Shows the page an ad clicks through to, with the ad and its section. */
    @JvmStatic
    fun openUrl(context: Context, url: String?, ad: Ad?, section: Section?) {
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("detail_open_url", url)
            .putExtra("flipboard_nav_from", "advertisement")
        section?.let { intent.putExtra("extra_section_id", it.remoteId) }
        if (ad != null) {
            intent.putExtra("extra_referring_ad_id", ad.ad_id)
            intent.putExtra("extra_referring_ad_type", ad.ad_type)
        }
        start(context, intent)
    }

    @JvmStatic
    fun openWebPage(context: Context?, title: String?, url: String?, navFrom: String) = openUrl(context, title, url, navFrom)

    /** Shows the open-source licenses page that ships in the app's assets. */
    @JvmStatic
    fun openLicenses(context: Context, navFrom: String) = openUrl(context, null, "file:///android_asset/licenses.html", navFrom)

    /** Opens [item] on its own in the item screen; its source page is what shows. */
    @JvmStatic
    fun openItem(context: Context, item: FeedItem, navFrom: String) {
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("extra_current_item", item.id)
            .putExtra("detail_open_url", item.sourceURL)
            .putExtra("flipboard_nav_from", navFrom)
        start(context, intent)
    }

    /** Opens the section with id [sectionId]. */
    @JvmStatic
    fun openSection(context: Context, sectionId: String, navFrom: String) {
        start(context, SectionActivity.createIntent(context, sectionId, navFrom, null, null, null, false))
    }

    /** Opens the profile of the user [uid]. */
    @JvmStatic
    fun openProfile(context: Context, uid: String, fromSource: String) {
        openSection(context, Section.sectionIdForUserId(uid, "flipboard"), fromSource)
    }

    /** Opens a magazine's cover item; nothing happens when the magazine has none. */
    @JvmStatic
    fun openMagazineCover(context: Context, coverItem: FeedItem?, navFrom: String) {
        coverItem?.let { openItem(context, it, navFrom) }
    }

    /** Opens the screen that creates a board, which is put on home when [addToHome]. */
    @JvmStatic
    fun openCreateBoard(activity: FlipboardActivity, addToHome: Boolean, navFrom: String) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, addToHome, navFrom, REQUEST_CREATE_BOARD)
    }

    /** The intent of the welcome (first launch) screen. */
    @JvmStatic
    fun buildActivityIntent(context: Context, navFrom: String): Intent =
        Intent(context, FirstLaunchCoverActivity::class.java).putExtra("flipboard_nav_from", navFrom)

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
