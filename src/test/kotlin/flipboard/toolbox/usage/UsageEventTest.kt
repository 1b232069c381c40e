package flipboard.toolbox.usage

import flipboard.service.SettingsPreferences
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.await
import java.io.File

/** D.md H2: submitted events reach the server deflated; a refused batch is cached and sent when the network returns. */
@RunWith(RobolectricTestRunner::class)
class UsageEventTest {
    private val server = StandIn.pointAppAtServer()

    private fun submit(target: String) =
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.app).set("target_id", target).submit()

    private fun received(target: String) = synchronized(server.store) {
        server.store.usageEvents.any { it.getAsJsonObject("event_data")["target_id"]?.asString == target }
    }

    @Test
    fun eventsAreUploadedOrCachedUntilTheNetworkReturns() {
        submit("h2-sent")
        await { received("h2-sent") }

        SettingsPreferences.settingsPrefs.edit().putString("pref_key_flap_base_url_override", server.baseUrl + "down/").commit()
        submit("h2-cached")
        val cache = File(RuntimeEnvironment.getApplication().filesDir, "usage-events.json")
        await { cache.exists() }
        assertFalse(received("h2-cached"))

        StandIn.pointAppAtServer()
        UsageEvent.usageManager.networkBecameAvailable()
        await { received("h2-cached") && !cache.exists() }
    }
}
