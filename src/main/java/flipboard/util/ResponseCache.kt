/*
 * Provides a shared on-disk HTTP cache and an OkHttp client built on it, plus helpers to read from
 * the cache, check for an entry and download response bodies. The cache and the client are both
 * created lazily. Building the client attaches the cache, so the first use of the client also
 * creates the cache. getBytes and clear work on these shared instances, while the observe and
 * cache-lookup methods take a client from the caller. getCacheDir chooses external or internal
 * storage for a named directory and can schedule the location it did not choose for deletion.
 */
package flipboard.util

import ads2.CacheControlInterceptor
import android.content.Context
import android.util.Log
import android.util.Pair
import app.settings.CacheSettingsFragment
import reactive.Optional
import text.MapUtils
import text.StringUtils
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.rxjava3.core.Observable

object ResponseCache {
    private val cacheLazy = lazy {
        createCache()
    }

    private val clientLazy = lazy {
        createClient()
    }

    /** Returns a lazily initialized client. */
    private val client: OkHttpClient
        get() {
            return clientLazy.value
        }

    /** Returns a lazily initialized cache. */
    private val cache: Cache
        get() {
            return cacheLazy.value
        }

    @JvmStatic
    fun getBytes(url: String): Pair<ByteArray, MediaType?>? {
        // Goes through the shared client, so the first call builds both the client and the cache.
        return getFromCache(url, client)
    }

    @JvmStatic
    fun clear() {
        // Empties the shared cache; if nothing has used the cache yet, this first creates it.
        cache.evictAll()
    }

    /** Observes Optional containing response body of the download requested. */
    fun observeBytes(url: String, client: OkHttpClient): Observable<Optional<Pair<ByteArray, String>>> {
        // Wraps the result of downloadBytes, which is null on a non-2xx response or an I/O
        // failure. Failures therefore arrive as an item, not as an error.
        return StringUtils.subscribeOnIo(Observable.just(url))
            .map { url ->
                Optional(downloadBytes(url, client))
            }
    }

    /**
     * Unlike observeBytes, failures end the stream with onError: an IOException is printed and
     * rethrown, and a missing body throws. The status code is not checked, and the subscriber owns
     * the returned body and must close it.
     */
    fun observeResponse(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return StringUtils.subscribeOnIo(Observable.just(url))
            .map { url ->
                try {
                    val request = Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    response.body ?: throw NullPointerException("response body is null")
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    throw ex
                }
            }
    }

    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            // FORCE_CACHE makes OkHttp answer only from the cache; when there is no cached copy it
            // returns a 504 with no content, which ends in null below.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            val body = response.body
            if (body != null) {
                val data = body.bytes()
                body.close()
                // An empty body counts as not cached, so null is returned.
                if (data.isNotEmpty()) {
                    return Pair(data, body.contentType())
                }
            }
        } catch (e: IOException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${log.name}", "getFromCache failed for url: $url", e)
            }
        }
        return null
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        try {
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            // True only for a 2xx response served from the cache; the 504 that OkHttp returns on a
            // cache miss reads as false.
            return response.isSuccessful
        } catch (e: IOException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${log.name}", "hasInCache failed for url: $url", e)
            }
        } catch (e: IllegalArgumentException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${log.name}", "hasInCache failed for url: $url", e)
            }
        }
        return false
    }

    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // A non-2xx response is closed here to release its connection, and the method returns
            // null.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body ?: return null
            val data = body.bytes()
            val mediaType = body.contentType().toString()
            body.close()
            return Pair(data, mediaType)
        } catch (e: IOException) {
            val log = Logger.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === Logger.mainLogger) Logger.tag else "${Logger.tag}: ${log.name}", "getBytes failed for url: $url", e)
            }
        }
        return null
    }

    private fun createCache(): Cache {
        val context = FlipboardManager.instance.context
        // Passing true schedules the storage location that is not returned for deletion.
        val cacheDir = context.getCacheDir("download-cache", true)
        // 32 * 1024 * 1024 = 33,554,432 bytes.
        val CACHE_SIZE: Long = 32 * 1024 * 1024
        return Cache(cacheDir, CACHE_SIZE)
    }

    private fun createClient(): OkHttpClient {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        // interceptors() is the builder's mutable list of application interceptors, which run in
        // the order they were added, so this one runs before the anonymous interceptor below.
        builder.interceptors().add(CacheControlInterceptor())
        builder.addInterceptor(object: Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val requestString = request.url.toString()
                val newRequest = request.newBuilder().url(requestString).build()
                val response = chain.proceed(newRequest)
                return response
            }
        })
        // Attaching the cache here is what forces cacheLazy the first time the client is built.
        builder.cache(cache)
        return builder.build()
    }

    /**
     * Java-callable form of the Context extension below; on the JVM it is named cacheDirOf.
     */
    @JvmName("cacheDirOf") fun getCacheDir(context: Context, cacheDirName: String, deleteOldCache: Boolean) = context.getCacheDir(cacheDirName, deleteOldCache)

    fun Context.getCacheDir(cacheDirName: String, deleteOldCache: Boolean): File {
        val cacheLocation = CacheSettingsFragment.getCacheLocation()
        // Android's getDir creates the directory in app-private storage if it does not exist; mode
        // 0 is private.
        var internalCacheDir: File? = getDir(cacheDirName, 0)
        // getExternalFilesDir returns null when external storage is unavailable, and an unreadable
        // directory is treated the same way.
        var externalCacheDir: File? = getExternalFilesDir(cacheDirName)
        if (externalCacheDir != null) {
            externalCacheDir = if (!externalCacheDir.canRead()) null else externalCacheDir
        }
        var cacheDir: File? = externalCacheDir
        // If there is no usable external directory, internal storage is used and there is nothing
        // to delete. If the setting is INTERNAL_STORAGE, internal storage is used and the external
        // directory becomes the old one. Otherwise external storage is used and the internal
        // directory becomes the old one.
        when {
            cacheDir == null -> {
                cacheDir = internalCacheDir!!
                internalCacheDir = null
            }
            cacheLocation == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE -> {
                val tempFile = cacheDir
                cacheDir = internalCacheDir!!
                internalCacheDir = tempFile
            }
        }
        if (deleteOldCache) {
            // Captured before scheduling so the deferred deletion targets the location not
            // returned; in the no-external case this is null.
            val oldCacheDir = internalCacheDir
            FlipboardManager.instance.scheduleFunction {
                MapUtils.deleteRecursively(oldCacheDir)
            }
        }
        return cacheDir
    }
}
