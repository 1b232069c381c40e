package flipboard.service

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.await
import ud.PreferenceUtils

/** D.md S3: the legacy signed-URL client runs a callback request for the current user. */
@RunWith(RobolectricTestRunner::class)
class FlapApiTest {
    @Test
    fun suggestedFollowsFromEmailReachTheCallback() {
        val server = StandIn.pointAppAtServer()
        // The base URL as the app's own custom-URL dialog stores it: without a trailing slash.
        SettingsPreferences.settingsPrefs.edit()
            .putString("pref_key_flap_base_url_override", server.flapBaseUrl.removeSuffix("/")).commit()
        PreferenceUtils.getPrefs(RuntimeEnvironment.getApplication(), PreferenceUtils.PrefFile.flipboard_settings_no_backup)
            .edit().putString("uid", "1003").commit()
        val manager = FlipboardManager.instance
        var answer: Any? = null
        manager.sharedStorage.fetchSuggestedFollowsFromEmail("1003", listOf("Dana@Example.com"), null,
            object : FlapApi.Callback<MutableMap<String, Any>> {
                override fun onSuccess(result: MutableMap<String, Any>) { answer = result }
                override fun onError(errorMessage: String?) { answer = "error: $errorMessage" }
            })
        await { answer != null }
        val items = (answer as Map<*, *>)["items"] as List<*>
        // Others are suggested, not the user the signed URL names (path and userid).
        val names = items.map { (it as Map<*, *>)["title"] }
        assertTrue(names.toString(), "Dana Reyes" in names && "Kim Nakamura" !in names)
        assertTrue("GET /v1/social/suggestedFollowsFromEmail/1003" in synchronized(server.store.requests) { server.store.requests.toList() })
    }
}
