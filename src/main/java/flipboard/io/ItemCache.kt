/*
 * Persists each section's feed items, sidebar groups and meta as JSON under the app cache
 * directory, in three separate FilePersister stores keyed by the section's remote id. Each store
 * is built lazily on first use, so FlipboardManager's context must be ready before any read, write
 * or clear. Saves and clears take a nullable section and do nothing for null. The observe methods
 * wrap the disk reads in Observables run on the io scheduler.
 */
package flipboard.io

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonFileSerializer
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.service.Section
import java.io.File
import persistence.FilePersister
import text.ColorUtils
import text.observeOnMain
import text.subscribeOnIo
import io.reactivex.rxjava3.core.Observable

object ItemCache {

    @JvmStatic
    fun clearSection(section: Section?) {
        logCacheOp("ItemCache:clear")
        section?.apply {
            getItemCache().remove(getRemoteId())
            getSidebarCache().remove(getRemoteId())
            getMetaCache().remove(getRemoteId())
        }
    }

    @JvmStatic
    fun clearAll() {
        getItemCache().clear()
        getSidebarCache().clear()
        getMetaCache().clear()
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls from different threads
     * still build each store only once.
     */
    private val itemDiskCache by lazy { createItemCache() }
    private val sidebarDiskCache by lazy { createSidebarCache() }
    private val metaDiskCache by lazy { createMetaCache() }

    private fun getItemCache(): FilePersister = itemDiskCache
    private fun getSidebarCache(): FilePersister = sidebarDiskCache
    private fun getMetaCache(): FilePersister = metaDiskCache

    private fun createItemCache(): FilePersister {
        val appCacheDir = File(FlipboardManager.getInstance().context.cacheDir, "item-cache")
        // The mkdir result is ignored, so a directory that already exists is left as it is.
        appCacheDir.mkdir()
        return FilePersister(appCacheDir, JsonFileSerializer())
    }

    private fun createMetaCache(): FilePersister {
        val appCacheDir = File(FlipboardManager.getInstance().context.cacheDir, "meta-cache")
        appCacheDir.mkdir()
        return FilePersister(appCacheDir, JsonFileSerializer())
    }

    private fun createSidebarCache(): FilePersister {
        val appCacheDir = File(FlipboardManager.getInstance().context.cacheDir, "sidebar-cache")
        appCacheDir.mkdir()
        return FilePersister(appCacheDir, JsonFileSerializer())
    }

    private fun logCacheOp(from: String) {
        // Any exception from checkThread is dropped, so the check never stops the cache operation
        // that called it.
        try {
            ColorUtils.checkThread(from)
        } catch (e: Exception) {
        }
    }

    fun readMeta(section: Section) = getMetaCache().get(section.getRemoteId(), Section.Meta::class.java)

    @JvmStatic
    fun readItems(section: Section?): List<FeedItem> {
        if (section == null) {
            return ArrayList()
        }
        return readItemsFromDisk(section.getRemoteId())
    }

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        logCacheOp("ItemCache:readItemsFromDisk")
        // A null id gives an empty list, and so does a null result from getWithType.
        return sectionId?.let { id ->
            getItemCache().getWithType(id, object : TypeToken<ArrayList<FeedItem>>() {})
        } ?: emptyList()
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // Only subscribeOnIo is applied here, with no observeOnMain as in observeSidebar, so
        // subscribers receive the list on the io thread.
        return Observable.just(section).subscribeOnIo().map { readItems(it) }
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return Observable.just(section.getRemoteId()).map { sectionRemoteId: String ->
            getSidebarCache().getWithType(sectionRemoteId, object : TypeToken<ArrayList<SidebarGroup>>() {}) ?: emptyList<SidebarGroup>()
        }.subscribeOnIo().observeOnMain()
    }

    @JvmStatic
    fun saveItems(section: Section?, limitSavedItemCount: Boolean) {
        logCacheOp("ItemCache:saveItemsToDisk")
        section?.apply {
            var items: List<FeedItem> = section.getItems()
            // An empty section is not saved, so an older cached list for it stays on disk.
            if (items.isEmpty()) {
                return
            }
            val maxSavedItemCount = ConfigLoader.getConfig().maxSavedItemCount
            if (limitSavedItemCount) {
                // A group counts as its number of children, or 1 if its items are null, and a
                // plain item counts as 1. takeWhile stops at the first item that pushes the total
                // past the limit. With a limit of 5 and items plain, group of 3, plain, plain, the
                // running totals are 1, 4, 5, 6, so the first three items are kept.
                var count = 0
                val filteredItems = items
                        .takeWhile {
                            count += if (!it.isGroup()) 1 else it.getItems()?.size ?: 1
                            count <= maxSavedItemCount
                        }
                items = filteredItems
            }

            getItemCache().put(getRemoteId(), items)
        }
    }

    @JvmStatic
    fun saveMeta(section: Section?) {
        logCacheOp("ItemCache:saveMetaToDisk")
        section?.apply {
            getMetaCache().put(getRemoteId(), getMeta())
        }
    }

    @JvmStatic
    fun saveSidebar(section: Section?) {
        logCacheOp("ItemCache:saveSidebarToDisk")
        section?.apply {
            getSidebarCache().put(getRemoteId(), getSidebar())
        }
    }
}
