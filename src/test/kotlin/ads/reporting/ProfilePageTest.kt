package ads.reporting

import ads2.SignInManager
import ads2.SignInManager.SignInMethod
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.MetricBar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.next
import testing.tap
import testing.views

/** D.md A4/A6, B.md B17/B19, C.md J26: the Profile tab of a signed-in reader and her magazines, with what the server keeps for her. */
@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val anonymous = FlipboardManager.instance.user
    private val store = StandIn.server.store

    @Before
    fun signIn() {
        var signedIn = false
        SignInManager.signIn("dana@example.com", "password1", null, false, object : SignInManager.SignInListener {
            override fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {}
        })
        await { signedIn }
    }

    /** The app goes on with the anonymous reader; the server's magazines keep their order. */
    @After
    fun signOut() {
        FlipboardManager.instance.resetUserByFlap()
        FlipboardManager.instance.switchUser(anonymous)
        synchronized(store) { val all = store.magazines.values.sortedBy { it.target }; store.magazines.clear(); all.forEach { store.magazines[it.target] = it } }
    }

    /** Launcher -> home -> the Profile tab, once its grid shows the reader's magazines. */
    private fun openProfile(): ProfilePageView {
        FlipboardManager.instance.markFirstLaunchDone()
        Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "test", null)).setup()
        val home = next(HomeCarouselActivity::class.java)
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        val profile = views(home.window.decorView).filterIsInstance<ProfilePageView>().single()
        await { tiles(profile).size == 2 }
        return profile
    }

    private fun tiles(profile: ProfilePageView) = views(profile).filter { it.id == R.id.magazine_tile_title && it.isShown }.map { (it as TextView).text.toString() }

    private fun metric(profile: ProfilePageView, name: String) =
        views(profile.findViewById<MetricBar>(R.id.profile_header_metric_bar)).first { it.findViewById<TextView>(R.id.metric_name)?.text == name }

    /** A4: the tab lists the reader's magazines, counted in the metrics row. */
    @Test
    fun profileTabShowsTheReadersMagazines() {
        val profile = openProfile()
        assertEquals(listOf("Morning Reads", "Weekend Trips"), tiles(profile))
        assertEquals("2", metric(profile, "Magazines").findViewById<TextView>(R.id.metric_value).text.toString())
    }

    /** B19: the header shows the account and the server's follower count; a tap on it opens the followers sheet. */
    @Test
    fun headerShowsAccountAndOpensFollowers() {
        val profile = openProfile()
        assertEquals("Dana Reyes", profile.findViewById<TextView>(R.id.profile_header_name).text.toString())
        assertEquals("@dana", profile.findViewById<TextView>(R.id.profile_header_username).text.toString())
        val followers = profile.findViewById<TextView>(R.id.profile_header_followers_count)
        await { followers.text.startsWith("1") }
        followers.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing)
    }

    /** B17: a metric that can't be selected still runs its tap (the likes open, under their title), and the selection stays. */
    @Test
    fun metricTapRunsWithoutChangingTheSelection() {
        val profile = openProfile()
        val bar = profile.findViewById<MetricBar>(R.id.profile_header_metric_bar)
        assertEquals("magazineCount", bar.getSelectedMetric())
        metric(profile, "Likes").performClick()
        val likes = next(SectionActivity::class.java)
        assertEquals("flipboard/list%2Flikes%2F1001", likes.intent.getStringExtra("extra_section_id"))
        await { views(likes.window.decorView).any { it.id == R.id.header_title && (it as TextView).text.toString() == "Likes" } }
        assertEquals("magazineCount", bar.getSelectedMetric())
    }

    /** J26: "Move to top" on the second magazine moves it first, on screen and at the server. */
    @Test
    fun moveToTopReordersTheMagazines() {
        val profile = openProfile()
        // The reader drags the grid up: the header folds away and the tiles' options come out from under the button.
        val grid = profile.findViewById<ViewGroup>(R.id.profile_page_content_container).getChildAt(0)
        val at = IntArray(2).also { grid.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            profile.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, at[0] + 40f, at[1] + 16f - i * 30, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(views(profile).filter { it.id == R.id.magazine_tile_options && it.isShown }[1])
        val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().first()
        val move = (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == app.getString(R.string.action_sheet_move_to_top) }
        list.performItemClick(null, move, 0)
        await { tiles(profile).first() == "Weekend Trips" }
        await { synchronized(store) { store.magazines.values.first().target == "503" } }
    }

    /** A6: in the switcher of the reader's own magazine, "Edit" on its contributors (from the server) opens the members sheet, which describes the magazine. */
    @Test
    fun contributorsEditOpensTheMembersSheet() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val user = FlipboardManager.instance.user
        await { user.magazines.any { it.title == "Morning Reads" } }
        val magazine = user.magazines.first { it.title == "Morning Reads" }
        val section = user.getSectionById(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
        // As on the magazine's screen, its feed (and with it the magazine's metadata) is loaded first.
        FeedUpdater.refreshSection(section, false, false)
        await { section.meta.magazineTarget != null }
        FastSectionSwitcher(activity, section).show()
        val switcher = ShadowDialog.getLatestDialog()
        var edit: View? = null
        await { edit = views(switcher.window!!.decorView).firstOrNull { it.id == R.id.list_header_action && it.isShown }; edit != null }
        edit!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog && sheet !== switcher && sheet.isShowing)
        assertEquals("Morning Reads", sheet.findViewById<TextView>(R.id.community_group_contributors_title).text.toString())
        await { sheet.findViewById<TextView>(R.id.community_group_contributors_description).text.toString().endsWith("What to read with coffee.") }
    }
}
