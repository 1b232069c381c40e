/*
 * Creates identifier strings, stores them in the given SharedPreferences and serves them through
 * IdentityProvider. udid and tuuid are made on first read and saved, so later reads return the
 * same value until it is cleared. uid is only read here, then cached in memory. clearUid drops the
 * cache and the stored uid and tuuid, but keeps udid. Every read and write of the prefs and the
 * cache locks on this instance.
 */
package app.identity

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID
import text.FileNameEncoder

class UserRepository(
    private val appContext: Context,
    private val userIdsSharedPrefs: SharedPreferences,
    private val syncUserFunction: () -> Unit
) : IdentityProvider {

    private var cachedUserId: UserId? = null

    @SuppressLint("HardwareIds")
    private fun createDeviceId(appContext: Context): String {
        // ANDROID_ID can come back null, so a random UUID is used in its place.
        var uuid: String? =
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
        }

        return FileNameEncoder.encode(uuid)
    }

    @Synchronized
    override fun getUdid(): String {
        var uniqueID: String? = userIdsSharedPrefs.getString("udid", null)
        if (uniqueID == null) {
            uniqueID = createDeviceId(appContext)
            val e = userIdsSharedPrefs.edit()
            e.putString("udid", uniqueID)
            // apply writes to disk asynchronously, but the in-memory prefs already hold the value,
            // so the next call returns it.
            e.apply()
        }

        return uniqueID
    }

    @Synchronized
    override fun getTuuid(): String {
        var uuid: String? = userIdsSharedPrefs.getString("tuuid", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            val e = userIdsSharedPrefs.edit()
            e.putString("tuuid", uuid)
            e.apply()
        }

        return uuid
    }

    override fun getUid(): String = getUserId().id

    fun clearUid() {
        synchronized(this) {
            cachedUserId = null
            val e = userIdsSharedPrefs.edit()
            e.remove("uid")
            e.remove("tuuid")
            e.apply()
        }
    }

    fun getUserId(): UserId {
        synchronized(this) {
            var userId = cachedUserId
            if (userId == null) {
                // A missing uid gives UserId("0"), and that is cached too, so a uid saved later is
                // not seen until clearUid resets the cache.
                userId = userIdsSharedPrefs.getString("uid", null)?.let {
                    UserId(it)
                } ?: run {
                    UserId.empty()
                }
                cachedUserId = userId
            }
            return userId
        }
    }

    suspend fun syncUser() {
        syncUserFunction.invoke()
    }
}
