package app.identity

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** D.md L2: the device and user identifiers the app sends with its requests. */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("user_ids", Context.MODE_PRIVATE)
    private val identity: IdentityProvider =
        UserRepositoryModule.provideIdentity(UserRepositoryModule.createUserRepository(app, prefs) {})

    @Test
    fun identifiersAreMadeOnceAndKeptInPrefs() {
        val udid = identity.getUdid()
        val tuuid = identity.getTuuid()
        // The device id is an encoded (hex) name, stored under "udid"; both ids are stable.
        assertTrue(udid.matches(Regex("[0-9a-f]{32}")))
        assertEquals(udid, identity.getUdid())
        assertEquals(tuuid, identity.getTuuid())
        assertEquals(udid, prefs.getString("udid", null))
        // Without a stored uid the user is the anonymous "0".
        assertEquals("0", identity.getUid())
    }

    @Test
    fun clearUidDropsUidAndTuuidButKeepsTheDevice() {
        val repository = identity as UserRepository
        val udid = identity.getUdid()
        val tuuid = identity.getTuuid()
        assertEquals("0", identity.getUid())
        // The uid is cached until clearUid, which rereads it from prefs.
        prefs.edit().putString("uid", "1234").commit()
        assertEquals("0", identity.getUid())
        repository.clearUid()
        prefs.edit().putString("uid", "1234").commit()
        assertEquals("1234", repository.getUserId().id)
        assertEquals(udid, identity.getUdid())
        assertNotEquals(tuuid, identity.getTuuid())
    }
}
