/*
 * Records, per magazine target, the wall-clock time in milliseconds at which it was last recorded.
 * The values are kept in a MemoryCache over a JSON FilePersister in the user-cache directory,
 * which is built on first use.
 */
package flipboard.io

import flipboard.json.JsonFileSerializer
import flipboard.service.FlipboardManager
import java.io.File
import persistence.FilePersister
import persistence.MemoryCache

object MagazineTimestampStore {

    private val cacheHolder by lazy { createCache() }
    private fun getCache(): MemoryCache = cacheHolder

    private fun createCache(): MemoryCache {
        val appCacheDir = File(FlipboardManager.getInstance().context.cacheDir, "user-cache")
        appCacheDir.mkdir()
        return MemoryCache(FilePersister(appCacheDir, JsonFileSerializer()))
    }

    /**
     * Long::class.javaObjectType asks for a boxed Long, and a target that was never recorded reads
     * as 0.
     */
    fun getLastTime(magazineTarget: String): Long = (getCache().get(magazineTarget, Long::class.javaObjectType) as Long?) ?: 0L

    @JvmStatic
    fun recordMagazineTime(magazineTarget: String) {
        getCache().put(magazineTarget, System.currentTimeMillis())
    }
}
