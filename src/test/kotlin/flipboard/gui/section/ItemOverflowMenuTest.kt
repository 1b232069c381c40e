package flipboard.gui.section

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import testing.StandIn
import testing.await
import testing.flipTo
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.tap
import testing.tapRow
import testing.views

/** B.md B31, B32, B33: the "more" menu of a story on a phone and what it sends to the server. */
@RunWith(RobolectricTestRunner::class)
class ItemOverflowMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    /** Opens the section, flips to the story [itemId] and taps "more" under it; the menu sheet that shows. */
    private fun openMenu(itemId: String): Pair<SectionActivity, View> {
        val activity = openSectionFromLauncher("sstream/news")
        val bar = activity.flipTo { it is ItemActionBar && it.item?.id == itemId }
        tap(bar.findViewById(R.id.item_action_bar_more_button))
        // The reader drags the sheet up, so that its last rows show too.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return activity to sheet.window!!.decorView
    }

    private fun snackbarShows(activity: SectionActivity, text: Int) =
        views(activity.window.decorView).any { it is android.widget.TextView && it.text.toString() == app.getString(text) }

    /** B31: the menu offers the story's actions; "Copy link" puts its address on the clipboard. */
    @Test
    fun copyLinkPutsTheStoryOnTheClipboard() {
        val (_, sheet) = openMenu("news-1")
        tapRow(sheet, app.getString(R.string.copy_link_button))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://dailyledger.example/news/city-council-approves-new-riverside-park", clip.getItemAt(0).text.toString())
    }

    /** B32: a report as paywalled reaches the server and is thanked for; a report sheet let go sends nothing. */
    @Test
    fun paywallReportReachesTheServer() {
        val flagsBefore = synchronized(store) { store.flagged.size }
        tapRow(openMenu("news-2").second, app.getString(R.string.flag_inappropriate))
        ShadowDialog.getLatestDialog().cancel()
        assertEquals(flagsBefore, synchronized(store) { store.flagged.size })

        val (activity, sheet) = openMenu("news-2")
        tapRow(sheet, app.getString(R.string.flag_inappropriate))
        tapRow(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.less_like_this_paywall))
        await { synchronized(store) { store.flagged.size > flagsBefore } }
        val flag = synchronized(store) { store.flagged.last() }
        assertEquals("paywall", flag["type"])
        assertEquals("https://dailyledger.example/news/rail-strike-ends-after-three-day-talks", flag["url"])
        assertEquals(flagsBefore + 1, synchronized(store) { store.flagged.size })
        await { snackbarShows(activity, R.string.thank_you_feedback) }
    }

    /** B33: "show less like this", confirmed, sends the story's negative preference to the server and thanks the reader; let go, it sends nothing. */
    @Test
    fun showLessReachesTheServer() {
        signInAs("sam@example.com", "password2")
        try {
            val sam = store.user(1002)!!
            tapRow(openMenu("news-1").second, app.getString(R.string.show_less_like_this))
            ShadowDialog.getLatestDialog().cancel()
            assertTrue(synchronized(store) { sam.negativePreferences.isEmpty() })

            val (activity, sheet) = openMenu("news-1")
            tapRow(sheet, app.getString(R.string.show_less_like_this))

            ShadowDialog.getLatestDialog().findViewById<View>(R.id.bottom_sheet_done_button).performClick()
            await { synchronized(store) { sam.negativePreferences.any { it["type"] == "url" && it["entity"] == "https://dailyledger.example/news/city-council-approves-new-riverside-park" } } }
            await { snackbarShows(activity, R.string.thank_you_feedback) }
        } finally {
            synchronized(store) { store.user(1002)!!.negativePreferences.clear() }
            signOut()
        }
    }
}
