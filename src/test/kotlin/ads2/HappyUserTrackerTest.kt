package ads2

import flipboard.activities.LaunchActivity
import flipboard.flip.FlipView
import flipboard.gui.section.item.RateMeItemView
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.openSection
import testing.views

/**
 * D.md B9: a reader is happy after five launches in the week, a week without a crash and ten article views since;
 * a fresh install starts the crash-free week, a crash starts it again.
 */
@RunWith(RobolectricTestRunner::class)
class HappyUserTrackerTest {
    private val prefs get() = FlipboardManager.instance.prefs

    /** The launches live in the settings kept for the whole run. */
    @Before
    @After
    fun forgetLaunches() = SettingsPreferences.getSettingsPrefs().edit().remove("active_user_key_app_launches").commit().let { }

    @Test
    fun happyAfterLaunchesAWeekWithoutCrashAndViews() {
        FlipboardManager.instance.markFirstLaunchDone()
        // A fresh install: the crash-free week starts now
        assertFalse(HappyUserTracker.isHappyUser())
        prefs.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * 86_400_000L)
            .putInt("happy_user_key_detail_views_since_last_crash", 10).commit()
        repeat(4) { Robolectric.buildActivity(LaunchActivity::class.java).setup() }
        assertFalse(HappyUserTracker.isHappyUser())
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        assertTrue(HappyUserTracker.isHappyUser())
        HappyUserTracker.recordCrash()
        assertFalse(HappyUserTracker.isHappyUser())
    }

    /** D.md S11: a section shows a happy reader the rate-me page only when the rate prompt finds it due, never after a "no". */
    @Test
    fun noRateMePageAfterANo() {
        FlipboardManager.instance.markFirstLaunchDone()
        prefs.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * 86_400_000L)
            .putInt("happy_user_key_detail_views_since_last_crash", 10).putString("rate_state", "no").commit()
        repeat(5) { Robolectric.buildActivity(LaunchActivity::class.java).setup() }
        assertTrue(HappyUserTracker.isHappyUser())
        val section = openSection("sstream/news")
        var flip: FlipView? = null
        await { flip = views(section.window.decorView).filterIsInstance<FlipView>().firstOrNull(); (flip?.adapter?.count ?: 0) > 2 }
        var page = 0
        while (page + 1 < flip!!.adapter!!.count) {
            flip!!.setCurrentPage(++page, false)
            ShadowLooper.idleMainLooper()
            assertFalse(views(flip!!).any { it is RateMeItemView })
        }
    }
}
