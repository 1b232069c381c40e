package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import ud.PreferenceUtils

/** D.md S2: the Flap client of FlipboardManager.instance.configProvider speaks for the user the app holds. */
@RunWith(RobolectricTestRunner::class)
class ConfigHolderTest {
    @Test
    fun requestsCarryTheStoredUser() {
        val server = StandIn.pointAppAtServer()
        // A launch with a signed-in user: its id is in the no-backup prefs.
        PreferenceUtils.getPrefs(RuntimeEnvironment.getApplication(), PreferenceUtils.PrefFile.flipboard_settings_no_backup)
            .edit().putString("uid", "1003").commit()
        val client = FlipboardManager.instance.configProvider.apiService
        assertEquals("Kim Nakamura", client.getUserInfo(0).blockingFirst().get().realName)
        // The {uid} path segment is filled with the current user's id.
        assertTrue("GET /v1/flipboard/userInfo/1003" in synchronized(server.store.requests) { server.store.requests.toList() })
        // Form posts reach the server too; a refused login answers success=false.
        assertFalse(client.login("kim", "wrong", false).blockingFirst().success)
        assertEquals("1003", client.login("kim", "password3", false).blockingFirst().userid)
    }
}
