package cover

import android.view.View
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.StandIn
import testing.await
import testing.tap
import testing.views

/** A.md CV1: a magazine opens (tablet flip view) on its cover page, which shows its title; the bell turns its notifications on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SectionCoverTest {
    @Test
    fun coverShowsTheMagazineAndTheBellSubscribes() {
        val app = RuntimeEnvironment.getApplication()
        val store = StandIn.server.store
        SettingsPreferences.settingsPrefs.edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        val intent = SectionActivity.createIntent(app, "flipboard/magazine/501", "test", null, null, null, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        var cover: SectionCover? = null
        await { cover = views(activity.window.decorView).filterIsInstance<SectionCover>().firstOrNull(); cover != null }
        assertEquals("Morning Reads", cover!!.findViewById<TextView>(R.id.section_cover_title).text.toString())
        val bell = cover!!.findViewById<View>(R.id.section_cover_action_subscribe)
        assertEquals(View.VISIBLE, bell.visibility)
        tap(bell)
        // The server keeps the bell on for this user, and the section's meta follows.
        await { synchronized(store) { store.bells[0L].orEmpty().contains("flipboard/magazine/501") } }
        assertTrue(activity.section.meta.magazineBellNotificationsEnabled)
    }
}
