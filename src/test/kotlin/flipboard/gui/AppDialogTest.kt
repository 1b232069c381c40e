package flipboard.gui

import ads.reporting.showFavoritesFullAlert
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** B.md B3: the bottom-sheet message dialog, as the favourites-full alert shows it. */
@RunWith(RobolectricTestRunner::class)
class AppDialogTest {
    @Test
    fun sheetShowsTextAndNotNowClosesIt() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        showFavoritesFullAlert(activity, "Science", null)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(activity.getString(R.string.favorites_full_alert_title), sheet.findViewById<TextView>(R.id.edu_sheet_title).text.toString())
        assertTrue(sheet.findViewById<TextView>(R.id.edu_sheet_description).text.contains("Science"))
        assertEquals(activity.getString(R.string.not_now_button), sheet.findViewById<View>(R.id.edu_sheet_action_secondary).findViewById<TextView>(R.id.icon_button_text).text.toString())
        // "Not now" only closes the sheet.
        sheet.findViewById<View>(R.id.edu_sheet_action_secondary).performClick()
        assertFalse(sheet.isShowing)
        // A finishing screen shows nothing.
        activity.finish()
        showFavoritesFullAlert(activity, "Science", null)
        assertSame(sheet, ShadowDialog.getLatestDialog())
    }
}
