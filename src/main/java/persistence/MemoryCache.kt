/*
 * Wraps another Persister with an LRU cache of at most maxSize entries and writes through to it on
 * a background task. Reads check the cache first and fall back to the persister, caching any
 * non-null result.
 */
package persistence

import android.os.AsyncTask
import android.util.LruCache
import com.google.gson.reflect.TypeToken

class MemoryCache(val persister: Persister, maxSize: Int = 10) : Persister {
    private val cache: LruCache<String, Any> = LruCache(maxSize)
    /**
     * Read once from the persister when the cache is created; getAll returns this map.
     */
    private val entries: Map<String, Any> = persister.getAll()

    override fun put(key: String, obj: Any?) {
        // A null value drops the key from the cache, while the persister still receives the null.
        if (obj == null) cache.remove(key) else cache.put(key, obj)
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                persister.put(key, obj)
                return null
            }

        }.execute()
    }

    override fun <T> getWithType(key: String, type: TypeToken<T>): T {
        val cachedValue = cache.get(key) ?: persister.getWithType(key, type)
        cachedValue?.let { cache.put(key, it) }
        return cachedValue as T
    }

    override fun <T> get(key: String, type: Class<T>): T {
        val cachedValue = cache.get(key) ?: persister.get(key, type)
        cachedValue?.let { cache.put(key, it) }
        return cachedValue as T
    }

    override fun clear() {
        cache.evictAll()
        persister.clear()
    }

    override fun getAll(): Map<String, Any> {
        return entries
    }

    override fun remove(key: String) {
        cache.remove(key)
        persister.remove(key)
    }
}
