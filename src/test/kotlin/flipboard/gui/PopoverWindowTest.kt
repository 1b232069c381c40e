package flipboard.gui

import android.content.res.Configuration
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B.md B12: the spotlight popover shows its hint over an anchor and closes on Back or a configuration change. */
@RunWith(RobolectricTestRunner::class)
class PopoverWindowTest {
    @Test
    fun backAndConfigurationChangeClosePopover() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val anchor = Button(activity).apply { isLongClickable = true }
        activity.setContentView(anchor)
        shadowOf(Looper.getMainLooper()).idle()
        var dismissed = 0
        fun popover() = PopoverWindow(activity, anchor, PopoverWindow.Orientation.VERTICAL, hintText = R.string.hint_dismiss,
            useHintStyle = true, onDismissListener = { dismissed++ })

        val first = popover().apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isShowing)
        assertFalse(anchor.isLongClickable)
        assertEquals(activity.getString(R.string.hint_dismiss), first.contentView.findViewById<TextView>(R.id.popover_content_hint).text.toString())
        activity.onBackPressed()
        assertFalse(first.isShowing)
        assertTrue(anchor.isLongClickable)
        assertFalse(activity.isFinishing)
        assertEquals(1, dismissed)

        val second = popover().apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        activity.application.onConfigurationChanged(Configuration(activity.resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
        assertEquals(2, dismissed)
    }
}
