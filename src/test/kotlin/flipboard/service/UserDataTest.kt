package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.User
import testing.StandIn
import testing.await
import java.util.concurrent.CopyOnWriteArrayList

/** D.md S7: a change to the user's sections is applied, pushed with putState and kept in the database. */
@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    @Test
    fun subscribedSectionsArePushedAndPersisted() {
        val store = StandIn.pointAppAtServer().store
        val account = synchronized(store) { User(store.newId(), "reader7", "Reader Seven", null, null).also { store.users[it.uid] = it } }
        val user = UserData(account.uid.toString())
        // A new user's cover stories join its sections in the background; the others go after them.
        await { user.sections.isNotEmpty() }
        val statuses = CopyOnWriteArrayList<UserData.SyncStatus>()
        user.syncStatusEvents.events().subscribe { statuses += it }
        for (id in listOf("sstream/news", "sstream/travel")) {
            user.addAndSubscribeSection(Section(id, "topic", id, "flipboard", null, false), false, false, null, null, null)
        }
        // Changes are batched and pushed 5 s after the last one.
        await { UserData.SyncStatus.SYNC_SUCCEEDED in statuses }
        val pushed = synchronized(store) { account.stateData.toString() }
        assertTrue(pushed, "sstream/news" in pushed && "sstream/travel" in pushed)
        assertEquals(1, user.revision)
        // The state the server took is what the user loads again from the database.
        assertEquals(1, UserData(account.uid.toString()).revision)
    }
}
