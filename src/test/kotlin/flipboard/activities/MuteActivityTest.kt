package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.next
import testing.openSettings
import testing.signInAs
import testing.signOut
import testing.tap
import testing.tapRow
import testing.views

/** A.md A15: the muted-sources screen lists what the reader muted; unmuting one there takes it off the reader's state. */
@RunWith(RobolectricTestRunner::class)
class MuteActivityTest {
    @After
    fun undo() = signOut()

    /** Not signed in: Profile -> settings -> Muted shows the empty list, as for a signed-in reader with nothing muted. */
    @Test
    fun mutedFromSettingsBeforeSignIn() {
        openSettings().tapRow("Muted")
        val screen = next(MuteActivity::class.java)
        await { screen.findViewById<View>(R.id.mute_list_empty_root).visibility == View.VISIBLE }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun unmuteASource() {
        signInAs("kim@example.com", "password3")
        val user = FlipboardManager.instance.user
        // Nothing muted yet: the empty state, whose info shows the tooltip.
        var screen = Robolectric.buildActivity(MuteActivity::class.java).setup()
        await { screen.get().findViewById<View>(R.id.mute_list_empty_root).visibility == View.VISIBLE }
        tap(screen.get().findViewById(R.id.mute_list_empty_info))
        val tooltip = shadowOf(screen.get().application).latestPopupWindow.contentView.findViewById<TextView>(R.id.popover_content_hint)
        assertEquals(screen.get().getString(R.string.mute_list_empty_tooltip), tooltip.text.toString())
        screen.pause().stop().destroy()

        user.muteSourceDomain("dailyledger.example")
        await { user.state?.data?.mutedSourceDomains?.contains("dailyledger.example") == true }
        screen = Robolectric.buildActivity(MuteActivity::class.java).setup()
        val list = screen.get().findViewById<ViewGroup>(R.id.mute_list)
        var row: View? = null
        await { row = (0 until list.childCount).map(list::getChildAt).firstOrNull { r -> views(r).any { it is TextView && it.text == "dailyledger.example" } }; row != null }
        tap(row!!.findViewById(R.id.mute_list_item_mute))
        screen.get().finish()
        screen.pause()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
        await { user.state?.data?.mutedSourceDomains?.contains("dailyledger.example") == false }
    }
}
