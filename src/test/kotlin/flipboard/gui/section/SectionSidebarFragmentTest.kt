package flipboard.gui.section

import android.widget.TextView
import ads2.ActivityNavigator
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.views

/** B.md B38: a profile's magazines, from its feed's sidebar, show as a grid; tapping one opens it. */
@RunWith(RobolectricTestRunner::class)
class SectionSidebarFragmentTest {
    @Test
    fun magazinesGridOfAProfile() {
        val profile = FlipboardManager.instance.user.getSectionById("flipboard/user/1001")
        FeedUpdater.refreshSection(profile, false, false, 5)
        await { profile.sidebar.isNotEmpty() }
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ActivityNavigator.openMagazines(host, profile, "profile")
        var tile: TextView? = null
        await { tile = views(host.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == "Morning Reads" && it.isShown }; tile != null }
        var clickable = tile!! as android.view.View
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as android.view.View
        clickable.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/magazine/501", opened.getStringExtra("extra_section_id")?.removePrefix("auth/"))
    }
}
