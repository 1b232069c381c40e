package flipboard.service

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await

/** D.md S8: config.json is fetched from v1/static into app storage, with the validators for the next conditional fetch. */
@RunWith(RobolectricTestRunner::class)
class RemoteFileTest {
    @Test
    fun configJsonIsDownloadedWithItsValidators() {
        val served = StandIn.pointAppAtServer().store.staticFiles["config.json"]!!
        val prefs = FlipboardManager.instance.prefs
        val config = FlipboardManager.instance.getOrCreateConfig("config.json")
        await { prefs.getString("ETag-config.json", null) != null }
        assertEquals(served.etag, prefs.getString("ETag-config.json", null))
        assertArrayEquals(served.bytes, config.file.readBytes())
        assertArrayEquals(served.bytes, config.readBytes())
        assertEquals(served.etag, config.cacheHeaders.first)
        assertEquals(prefs.getString("LastModified-config.json", null), config.cacheHeaders.second)
    }
}
