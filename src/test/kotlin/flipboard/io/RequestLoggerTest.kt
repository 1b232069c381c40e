package flipboard.io

import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.awaitStartRequestsLogged

/** D.md F4: a content-API request through the app's client is logged to requestLogs/ for the issue reporter. */
@RunWith(RobolectricTestRunner::class)
class RequestLoggerTest {
    @Test
    fun contentApiRequestIsLoggedWithItsAnswer() {
        val server = StandIn.pointAppAtServer()
        awaitStartRequestsLogged()
        FlipboardManager.instance.configProvider.apiService.checkUsernameAvailability("f4name").blockingFirst()

        // Read back as the report-issue screen reads it.
        val entry = RequestLogger().loadEntries().first { "checkUsername" in it.url }
        assertTrue(entry.url.startsWith(server.flapBaseUrl))
        assertEquals("GET", entry.httpMethod)
        assertEquals(200, entry.statusCode)
        assertEquals(true, entry.response["available"])
        assertTrue(entry.finished)
    }
}
