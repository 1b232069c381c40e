package flipboard.gui.section

import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.service.FlipboardManager
import flipboard.service.TopicSectionRequest
import flipboard.service.UserData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut

/**
 * B.md B27: a magazine made for a topic goes into the user's board for that topic, made on the server when the user has
 * none, then the board editor opens; a second magazine for the same topic joins the same board.
 */
@RunWith(RobolectricTestRunner::class)
class GroupMagazineHelperTest {
    @Test
    fun magazineJoinsTheTopicBoard() {
        val app = RuntimeEnvironment.getApplication()
        val store = StandIn.server.store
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
}
