package flipboard.gui

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.StandIn

/** B.md B13: the PIN gate lets in only a PIN the config names, then goes on to the launch screen. */
@RunWith(RobolectricTestRunner::class)
class PinFragmentTest {
    @Test
    fun wrongPinIsRefusedAndAConfiguredPinOpensTheApp() {
        StandIn.pointAppAtServer()
        val config = FlipboardManager.instance.getOrCreateConfig("config.json")
        // Nothing is bundled here: wait for the copy fetched from the server.
        val end = System.currentTimeMillis() + 10_000
        while (!config.file.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, PinFragment.newInstance()).commitNow()
        val input = activity.findViewById<EditText>(R.id.pin_input)

        input.setText("1357")
        activity.findViewById<View>(R.id.pin_button).performClick()
        assertEquals("That's not valid", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)

        // The config fetched at the start may replace the parsed one once: the PIN goes into the one in use now.
        ConfigLoader.getConfig().debugUsers.add("2468")
        input.setText("2468")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Nicely done", ShadowToast.getTextOfLatestToast())
        assertEquals("2468", FlipboardManager.instance.prefs.getString("last_used", null))
        assertTrue(activity.isFinishing)
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
