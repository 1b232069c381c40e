package flipboard.service

import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await

/** D.md S3: the legacy signed-URL client runs a callback request for the current user. */
@RunWith(RobolectricTestRunner::class)
class FlapApiTest {
    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun suggestedFollowsFromEmailReachTheCallback() {
        val server = StandIn.pointAppAtServer()
        // The base URL as the app's own custom-URL dialog stores it: without a trailing slash.
        SettingsPreferences.settingsPrefs.edit()
            .putString("pref_key_flap_base_url_override", server.flapBaseUrl.removeSuffix("/")).commit()
        // The app holds user 1003: its id goes into the no-backup prefs that the requests read.
        FlipboardManager.instance.switchUser(UserData("1003"))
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
