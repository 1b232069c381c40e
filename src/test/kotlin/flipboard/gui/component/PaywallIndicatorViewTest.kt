package flipboard.gui.component

import android.os.Looper
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B.md B56: the paywall badge shows its hint by itself only once. */
@RunWith(RobolectricTestRunner::class)
class PaywallIndicatorViewTest {
    @Test
    fun hintShowsItselfOnlyOnce() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val badge = PaywallIndicatorView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(badge)
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(activity.application)

        badge.showHintIfNeeded()
        val auto = app.latestPopupWindow
        assertTrue(auto.isShowing)
        // The automatic hint stays until its close action is used.
        assertFalse(auto.isOutsideTouchable || (auto as flipboard.gui.PopoverWindow).closeOnTap)
        assertEquals(activity.getString(R.string.paywall_indicator_button_hint_text), auto.contentView.findViewById<TextView>(R.id.popover_content_hint).text.toString())
        assertFalse(SettingsPreferences.getSettingsPrefs().getBoolean("pref_key_auto_show_paywall_indicator_hint", true))
        auto.dismiss()
        badge.showHintIfNeeded()
        assertSame(auto, app.latestPopupWindow)
    }
}
