package ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import ads.reporting.SectionMembersDialog
import flipboard.activities.DetailActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LicensesFragment
import flipboard.activities.SectionActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.section.SectionSidebarFragment
import flipboard.gui.section.SuggestedUsersFragment
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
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

    /** Shows the web page at [url] (terms, privacy, legal pages) in the app's web page screen, under [title]. */
    @JvmStatic
    fun openWebPage(context: Context?, title: String?, url: String?, navFrom: String) {
        context ?: return
        start(context, GenericFragmentActivity.createIntent(context, title.orEmpty(), GenericFragmentActivity.FRAGMENT_WEB_PAGE, navFrom)
            .putExtra(GenericFragmentActivity.EXTRA_URL, url))
    }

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

    /** Opens the section [target] names; nothing happens without a context or a target. */
    @JvmStatic
    fun navigate(context: Context?, target: String?, navFrom: String) {
        context ?: return
        target ?: return
        openSection(context, target, navFrom)
    }

    /** Opens the list of the items the user [uid] liked. */
    @JvmStatic
    fun openLikes(context: Context, uid: String, fromSource: String) {
        openSection(context, "flipboard/list%2Flikes%2F$uid", fromSource)
    }

    /** The likes of a profile's user [uid]; nothing happens when the profile has no user. */
    @JvmStatic
    fun openFavorites(context: Context, uid: String?, fromSource: String) {
        uid?.let { openLikes(context, it, fromSource) }
    }

    /** Shows, over the current screen, the magazines [section] lists (a profile's magazines). */
    @JvmStatic
    fun openMagazines(context: Context, section: Section, fromSource: String) {
        showFragment(context, SectionSidebarFragment.newInstance(section.remoteId, fromSource))
    }

    /**
     * Opens a screen of people the user [uid] may want to follow: [SuggestedUsersFragment] in an
     * activity of its own.
     */
    @JvmStatic
    fun openFindFriends(context: Context, uid: String?, fromSource: String) {
        start(context, GenericFragmentActivity.createIntent(context, "", GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, fromSource)
            .putExtra(GenericFragmentActivity.EXTRA_UID, uid))
    }

    /** Shows, over the current screen, the licenses of the software the app uses. */
    @JvmStatic
    fun openLicenses(context: Context, navFrom: String) {
        showFragment(context, LicensesFragment.create())
    }

    /** Shows the contributors of the section [sectionId]. */
    @JvmStatic
    fun openContributors(activity: FlipboardActivity, sectionId: String, navFrom: String) {
        val section = FlipboardManager.instance.user.getOrCreateSectionByFields(sectionId, null, null, null, null, false)
        SectionMembersDialog.showMembersDialog(activity, section, navFrom)
    }

    /**
     * Adds [fragment] over the content of the activity [context] is, kept on the back stack so
     * Back closes it. Nothing happens when [context] is no such activity.
     */
    private fun showFragment(context: Context, fragment: Fragment) {
        val activity = context as? FragmentActivity ?: return
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
