package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

/** D.md S2: the Flap client of FlipboardManager.instance.configProvider speaks for the user the app holds. */
@RunWith(RobolectricTestRunner::class)
class ConfigHolderTest {
    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun requestsCarryTheStoredUser() {
        val server = StandIn.pointAppAtServer()
        // The app holds user 1003: its id goes into the no-backup prefs that the requests read.
        FlipboardManager.instance.switchUser(UserData("1003"))
        val client = FlipboardManager.instance.configProvider.apiService
        assertEquals("Kim Nakamura", client.getUserInfo(0).blockingFirst().get().realName)
        // The {uid} path segment is filled with the current user's id.
        assertTrue("GET /v1/flipboard/userInfo/1003" in synchronized(server.store.requests) { server.store.requests.toList() })
        // Form posts reach the server too; a refused login answers success=false.
        assertFalse(client.login("kim", "wrong", false).blockingFirst().success)
        assertEquals("1003", client.login("kim", "password3", false).blockingFirst().userid)
    }
}
