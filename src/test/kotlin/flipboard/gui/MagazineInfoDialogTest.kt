package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.node
import testing.signInAs
import testing.signOut

/** B.md B6: the owner's magazine info sheet shows the magazine and its contributors as the server has them. */
@RunWith(RobolectricTestRunner::class)
class MagazineInfoDialogTest {
    @After
    fun undo() = signOut()

    @Test
    fun ownerSeesTheMagazineAndItsContributors() {
        signInAs("dana@example.com", "password1")
        // The magazine as its feed screen has it: its feed and its contributors loaded.
        val section = FlipboardManager.instance.user.getSectionById("flipboard/magazine/501")
        FeedUpdater.refreshSection(section, false, false, 5)
        await { section.isMagazine }
        section.refresh()
        await { section.contributors != null }
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val sheet = MagazineInfoDialog.create(section)
        sheet.show(host.supportFragmentManager, "Magazine Info")
        await { sheet.view != null }
        val root = sheet.requireView()
        await { node(root, "Morning Reads", clickable = false) != null }
        await { node(root, "What to read with coffee.", clickable = false) != null }
        await { node(root, "Sam Ortiz", clickable = false) != null }
    }
}
