package ads.reporting

import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.loadedSection
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.tapRow
import testing.views

/** C.md J19: a community group's members sheet, opened from the group's header, lists the members the server names; a magazine with no join target loads none. */
@RunWith(RobolectricTestRunner::class)
class SectionMembersDialogTest {
    @Test
    fun membersOfAGroup() {
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val requests = StandIn.server.store.requests
        fun memberRequests() = synchronized(requests) { requests.count { "community/members" in it } }

        // Morning Reads is a magazine, not a group: no join target, nothing asked.
        val before = memberRequests()
        SectionMembersDialog.showMembersDialog(host, loadedSection("flipboard/magazine/501", "magazine"), "feed")
        assertEquals(before, memberRequests())
        ShadowDialog.getLatestDialog().dismiss()

        // Photo Club, a group, opens as one: the members metric of its header opens the sheet.
        signInAs("dana@example.com", "password1")
        try {
            val group = openSectionFromLauncher("flipboard/magazine/502")
            tapRow(group.window.decorView, group.resources.getQuantityString(R.plurals.profile_metric_contributors, 2))
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            assertEquals("Photo Club", sheet.findViewById<TextView>(R.id.community_group_contributors_title).text.toString())
            await { views(sheet).filterIsInstance<TextView>().map { it.text.toString() }.containsAll(listOf("Kim Nakamura", "Dana Reyes")) }
        } finally {
            signOut()
        }
    }
}
