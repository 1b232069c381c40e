package flipboard.gui.section

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cover.SectionCover
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.service.TopicSectionRequest
import flipboard.service.UserData
import invites.InviteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.next
import testing.openProfileTab
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.tap
import testing.tapRow
import testing.views

/**
 * B.md B27: a magazine made for a topic goes into the user's board for that topic, made on the server when the user has
 * none, then the board editor opens; a second magazine for the same topic joins the same board. B.md B34, B35, B36:
 * leaving a group magazine, accepting an invite to contribute, the "group magazine ready" prompt.
 */
@RunWith(RobolectricTestRunner::class)
class GroupMagazineHelperTest {
    private val store = StandIn.server.store
    private val morningReads get() = store.magazines.getValue("501")

    @After
    fun undo() {
        synchronized(store) {
            morningReads.contributors.clear()
            morningReads.contributors += 1002L
            morningReads.invites[1003L] = "invite-501-1003"
        }
        SettingsPreferences.settingsPrefs.edit().remove("group_magazine_prompt_list").commit()
        signOut()
    }

    private fun confirm() {
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** B.md B27 */
    @Test
    fun magazineJoinsTheTopicBoard() {
        val app = RuntimeEnvironment.getApplication()
        signInAs("dana@example.com", "password1")
        try {
            openSectionFromLauncher("sstream/travel")
            val user = FlipboardManager.instance.user
            // What the magazine maker posts once a group magazine for a topic is made; the home handles it.
            UserData.eventBus.post(TopicSectionRequest(user, user.getSectionById("flipboard/magazine/501"), "sstream/travel", "Travel"))
            var editor: android.content.Intent? = null
            await { editor = editor ?: shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == CreateCustomMagazineActivity::class.java.name }; editor != null }
            assertEquals("sstream/travel", editor!!.getStringExtra("rootTopicId"))
            fun boards() = synchronized(store) { store.boards.values.filter { it.ownerUid == 1001L && it.rootTopic == "sstream/travel" } }
            await { boards().any { it.subsections.contains("flipboard/magazine/501") } }

            val made = boards().size
            UserData.eventBus.post(TopicSectionRequest(user, user.getSectionById("flipboard/magazine/9001"), "sstream/travel", "Travel"))
            await { boards().any { it.subsections.contains("flipboard/magazine/9001") } }
            assertEquals(made, boards().size)
        } finally {
            synchronized(store) { store.boards.values.removeIf { it.ownerUid == 1001L } }
            signOut()
        }
    }

    /** B.md B34: from the magazine cover's menu, which stands for the page's toolbar there; the magazine opened from his own profile. */
    @Test
    fun contributorLeavesAMagazine() {
        val app = RuntimeEnvironment.getApplication()
        signInAs("sam@example.com", "password2")
        await { FlipboardManager.instance.user.contributorMagazines?.isNotEmpty() == true }
        tapRow(openProfileTab().window.decorView, "Morning Reads")
        val activity = next(SectionActivity::class.java)
        val section = activity.section
        var cover: SectionCover? = null
        await { cover = views(activity.window.decorView).filterIsInstance<SectionCover>().firstOrNull(); cover != null && section.contributors != null }
        tap(cover!!.findViewById(R.id.section_cover_overflow))
        val menu = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().single()
        val titles = (0 until menu.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() }
        menu.performItemClick(null, titles.indexOf(app.getString(R.string.action_sheet_remove_self_from_contributors)), 0)
        confirm()
        await { synchronized(store) { 1002L !in morningReads.contributors } }
        await { section.contributors.none { it.userid == "1002" } }
    }

    /** B.md B35: on the magazine's cover. */
    @Test
    fun invitedReaderAcceptsTheInvite() {
        signInAs("kim@example.com", "password3")
        val activity = openSectionFromLauncher("flipboard/magazine/501")
        val section = activity.section
        var accept: View? = null
        await { accept = views(activity.window.decorView).firstOrNull { it.id == R.id.section_cover_action_accept_invite && it.isShown }; accept != null }
        var accepted = 0
        // An invite the app never received: nothing happens.
        acceptInvite(activity, section, "flipboard/magazine/999") { accepted++ }
        tap(accept!!)
        await { InviteService.getInstance().getInvite(section.sectionId) == null }
        assertEquals(0, accepted)
        assertEquals(setOf(1002L, 1003L), synchronized(store) { morningReads.contributors.toSet() })
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.accept_invite_success_title),
            views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text.isNotEmpty() }.text.toString())
    }

    /** B.md B36 */
    @Test
    fun groupMagazineReadyPromptOpensTheMagazine() {
        SettingsPreferences.settingsPrefs.edit().putString("group_magazine_prompt_list", "[\"flipboard/magazine/502\"]").commit()
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Not on the list: no prompt.
        showGroupMagazinePromptIfNeeded(host, Section("sstream/news", "topic", "News", "flipboard", null, false))
        assertFalse(views(host.window.decorView).any { it is TextView && it.text == host.getString(R.string.view) })

        showGroupMagazinePromptIfNeeded(host, Section("flipboard/magazine/502", "magazine", "Photo Club", "flipboard", null, false))
        var view: TextView? = null
        await { view = views(host.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == host.getString(R.string.view) }; view != null }
        assertEquals("[]", FlipboardManager.instance.prefs.getString("group_magazine_prompt_list", null))
        view!!.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/magazine/502", opened.getStringExtra("extra_section_id"))
    }
}
