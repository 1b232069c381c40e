package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B.md B26: a launcher opens its section's screen; a section of a configured service the user has no account for opens that service's login instead. */
@RunWith(RobolectricTestRunner::class)
class SectionLauncherTest {
    @Test
    fun opensTheSectionOrTheServiceLogin() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.fromSectionId("sstream/travel").start(activity, "test")
        val section = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        assertEquals("sstream/travel", section.getStringExtra("extra_section_id"))
        assertEquals("test", section.getStringExtra("extra_nav_from"))

        SectionLauncher.fromSectionId("mastodon").start(activity, "test")
        val login = shadowOf(app).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        assertEquals("mastodon", login.getStringExtra("service"))
    }
}
