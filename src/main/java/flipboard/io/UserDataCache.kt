/*
 * Provides one lazily built MemoryCache over a JSON FilePersister, stored under user-data-cache in
 * the app's files directory rather than its cache directory.
 */
package flipboard.io

import flipboard.json.JsonFileSerializer
import flipboard.service.FlipboardManager
import java.io.File
import persistence.FilePersister
import persistence.MemoryCache

private val cacheHolder by lazy { createCache() }
fun getUserDataCache(): MemoryCache = getCache()
private fun getCache(): MemoryCache = cacheHolder

private fun createCache(): MemoryCache {
    val appCacheDir = File(FlipboardManager.getInstance().context.filesDir, "user-data-cache")
    appCacheDir.mkdir()
    return MemoryCache(FilePersister(appCacheDir, JsonFileSerializer()))
}
