package app.flap

import dagger.hilt.android.EntryPointAccessors
import invites.FlapApiProvider
import kotlinx.coroutines.runBlocking
import network.ApiResult
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn

/** D.md L1: the coroutine content-API client from the DI component calls the server with the user's id filled in. */
@RunWith(RobolectricTestRunner::class)
class FlapApiTest {
    @Test
    fun shortensAUrlThroughTheComponentsClient() {
        val server = StandIn.pointAppAtServer()
        val api = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), FlapApiProvider::class.java).flapApi()
        val result = runBlocking { api.shortenUrl("https://news.example/l1", null) }
        assertTrue((result as ApiResult.Success).data.result!!.startsWith(server.baseUrl + "s/"))
        assertTrue("POST /v1/social/shortenURL/0" in synchronized(server.store.requests) { server.store.requests.toList() })
    }
}
