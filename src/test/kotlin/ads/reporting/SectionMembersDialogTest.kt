package ads.reporting

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.flip.FlipView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.next
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.tapRow
import testing.views

/**
 * C.md J19: a magazine's members sheet, opened from its masthead, lists its owner and contributors; a community group's,
 * opened from the group's header, lists the members the server names; a member's row follows the person and opens
 * their profile.
 */
@RunWith(RobolectricTestRunner::class)
class SectionMembersDialogTest {
    private val store = StandIn.server.store

    private fun names(sheet: View) = views(sheet).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun membersOfAGroup() {
        // Morning Reads, a magazine: the masthead of the page after its cover opens the sheet
        val magazine = openSectionFromLauncher("flipboard/magazine/501")
        var masthead: View? = null
        await {
            val flip = views(magazine.window.decorView).filterIsInstance<FlipView>().firstOrNull() ?: return@await false
            if (flip.currentPageIndex == 0 && (flip.adapter?.count ?: 0) > 1) flip.setCurrentPage(1, false)
            masthead = views(flip).firstOrNull { it.id == R.id.header_title && it.isShown }?.parent as? View
            masthead != null
        }
        masthead!!.performClick()
        val magazineSheet = ShadowDialog.getLatestDialog().window!!.decorView
        await { names(magazineSheet).containsAll(listOf("Dana Reyes", "Sam Ortiz")) }
        await { magazineSheet.findViewById<TextView>(R.id.community_group_contributors_description).text.startsWith("2 members") }
        ShadowDialog.getLatestDialog().dismiss()

        // Photo Club, a group, opens as one: the members metric of its header opens the sheet.
        signInAs("dana@example.com", "password1")
        try {
            val group = openSectionFromLauncher("flipboard/magazine/502")
            tapRow(group.window.decorView, group.resources.getQuantityString(R.plurals.profile_metric_contributors, 2))
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            assertEquals("Photo Club", sheet.findViewById<TextView>(R.id.community_group_contributors_title).text.toString())
            await { names(sheet).containsAll(listOf("Kim Nakamura", "Dana Reyes")) }
            // Kim's row: Follow reaches the server; a tap opens her profile
            val row = views(sheet).first { v -> v.parent is RecyclerView && views(v).any { it is TextView && it.text == "Kim Nakamura" } }
            row.findViewById<View>(R.id.follow_button_internal).performClick()
            await { synchronized(store) { "flipboard/user/1003" in store.users.getValue(1001L).follows } }
            row.performClick()
            assertEquals("flipboard/user/1003", next(SectionActivity::class.java).section.remoteId)
        } finally {
            synchronized(store) { store.users.getValue(1001L).follows.remove("flipboard/user/1003") }
            signOut()
        }
    }
}
