package persistence

import flipboard.json.JsonFileSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URLEncoder

/** D.md F2: key-value persistence with an LRU front, joined as MagazineTimestampStore joins it. */
@RunWith(RobolectricTestRunner::class)
class MemoryCacheTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun cache(root: File) = MemoryCache(FilePersister(root, JsonFileSerializer()))

    private fun awaitFile(file: File) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!file.exists() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun valuesPutInTheCacheAreReadBackFromDiskByANewCache() {
        val root = folder.newFolder("user-cache")
        val key = "flipboard/magazine/abc"
        cache(root).put(key, 1234L)
        // The key becomes one URL-encoded file name; the write runs in the background.
        val file = File(root, URLEncoder.encode(key, "UTF-8"))
        awaitFile(file)

        val reopened = cache(root)
        assertEquals(1234L, reopened.get(key, Long::class.java))
        assertEquals(setOf(key), reopened.getAll().keys)
    }

    @Test
    fun removeAndClearDropValuesFromMemoryAndDisk() {
        val root = folder.newFolder("user-cache")
        val cache = cache(root)
        cache.put("a", "first")
        cache.put("b", "second")
        awaitFile(File(root, "b"))

        cache.remove("a")
        assertNull(cache.get("a", String::class.java))
        assertEquals("second", cache.get("b", String::class.java))
        cache.clear()
        assertNull(cache.get("b", String::class.java))
        assertFalse(root.exists())
    }
}
