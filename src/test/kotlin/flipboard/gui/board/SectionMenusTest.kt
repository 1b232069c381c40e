package flipboard.gui.board

import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.flipboard.composeBridge.ComposeBridgeActivity
import cover.SectionCover
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.tap
import testing.views

/** B.md B22: in the section switcher's options, a board the user cannot edit gets "Personalize": it closes the switcher, then opens the board's personalize sheet; an owned magazine gets the edit entry. */
@RunWith(RobolectricTestRunner::class)
class SectionMenusTest {
    @Test
    fun personalizeEntryClosesSwitcherThenOpensSheet() {
        val app = RuntimeEnvironment.getApplication()
        val board = Section("flipboard/board/b22", "board", "Rail news", Section.SERVICE_FLIPBOARD, null, false)
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FastSectionSwitcher(activity, board).show()
        val switcher = ShadowDialog.getLatestDialog()
        tap(switcher.findViewById(R.id.section_content_guide_header_options)!!)

        val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().single()
        val titles = (0 until list.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        val personalize = titles.indexOf(app.getString(R.string.magazine_menu_personalize))
        assertFalse(app.getString(R.string.action_sheet_edit_section_format, "Rail news") in titles)
        list.performItemClick(null, personalize, 0)
        assertFalse(switcher.isShowing)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet !== switcher && sheet.isShowing)
        assertTrue(views(sheet.window!!.decorView).any { it is TextView && it.text == "Rail news" })
    }

    /** B22, magazine branch: on the cover of a magazine the signed-in user owns, the menu's edit entry opens the magazine editor. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun ownedMagazineEditEntryOpensTheEditor() {
        val app = RuntimeEnvironment.getApplication()
        signInAs("dana@example.com", "password1")
        try {
            val activity = openSectionFromLauncher("flipboard/magazine/501")
            var cover: SectionCover? = null
            await { cover = views(activity.window.decorView).filterIsInstance<SectionCover>().firstOrNull(); cover != null }
            tap(cover!!.findViewById(R.id.section_cover_overflow))
            val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().single()
            val titles = (0 until list.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
            list.performItemClick(null, titles.indexOf(app.getString(R.string.action_sheet_edit_section_format, "Morning Reads")), 0)
            val editor = shadowOf(app).nextStartedActivity
            assertEquals(ComposeBridgeActivity::class.java.name, editor.component!!.className)
        } finally {
            signOut()
        }
    }
}
