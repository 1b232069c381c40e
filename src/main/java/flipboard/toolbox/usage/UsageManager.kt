/*
 * Collects usage events, batches them and POSTs them to usageUrl, keeping any batch that fails in
 * a local file for a later retry. submit pushes events into eventBus. The subscription set up in
 * init groups events into a batch once a second passes with no new event. deflate then serializes
 * and compresses the batch, and upload sends it through OkHttp. Failed or unsuccessful uploads are
 * appended to usage-events.json by addToCache, and networkBecameAvailable reads and deletes that
 * file and resends its contents as one batch. Subclasses supply productType, version, usageUrl and
 * the serialize/readValues pair that writes and reads events.
 */
package flipboard.toolbox.usage

import android.content.Context
import text.compressAll
import text.encode
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import observers.EmptyConsumer
import io.reactivex.rxjava3.core.Observable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Class used to perform task of tracking and accumulating usage events provided by [submit].
 * Extend this class and override the variables you need; [usageUrl] has to be overridden.
 */
abstract class UsageManager protected constructor(
    context: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (usageEvent: UsageEvent) -> Unit = { _ -> },
    private val logToServer: (throwable: Throwable, message: String) -> Unit
) {

    abstract val productType: UsageEvent.ProductType
    abstract val version: String

    /**
     * Return url where analytics should be uploaded.
     */
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    open val userId: Long get() = 0L

    open val udid: String? get() = null

    open val sessionId: String? get() = null

    /**
     * @return null if unknown.
     */
    open val networkOperatorName: String? get() = null

    /**
     * @return null if unknown.
     */
    open val network: String? get() = null

    open val isInDarkTheme: Boolean get() = false

    open val appMode: String? get() = null

    open val activatedVersion: String? get() = null

    open val runningExperiments: String? get() = null

    open val referringCampaign: String? get() = null

    open val fromBriefing: Boolean? get() = null

    open val contentGuideEdition: String? get() = null

    open val variant: String? get() = null

    abstract fun serialize(usageEvent: Any): String

    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    // Holds events whose upload failed, one serialized event per line; it is written by addToCache
    // and consumed by getAndEmptyCache.
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")

    // Serialized so that submit may be called from several threads at once while subscribers still
    // receive one event at a time.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    // Running total of request plus response body bytes from completed uploads; failed calls add
    // nothing.
    val bytesTransferred = AtomicLong()
    // Adds the zone and daylight-saving offsets in milliseconds and converts the sum to minutes,
    // e.g. 3,600,000 + 3,600,000 ms gives 120. The value is read once when the manager is built.
    val utcOffsetMinutes = Calendar.getInstance().run { (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)) / 60 / 1000 }

    init {
        eventBus
            .let {
                // Emits only after GROUPING_TIME ms pass with no new event; e.g. events at 0, 300
                // and 600 ms produce one signal at about 1600 ms.
                val debounce = it.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS)
                // Collects every event until the debounce signal fires, so a burst of events
                // becomes one list and one request.
                val buffer = it.buffer(debounce)
                buffer.map(::deflate)
            }
            .subscribe { (list, array) -> upload(list, array) }
    }

    // Reads the cache on the io scheduler and resends it as a single batch; events that fail again
    // go back into the file through upload's callbacks.
    fun networkBecameAvailable() {
        Observable
            .just(1)
            .subscribeOn(Schedulers.io())
            .map { getAndEmptyCache() }
            .map(::deflate)
            .doOnNext { (list, array) -> upload(list, array) }
            .subscribe(EmptyConsumer())
    }

    // Every event goes to eventBus; the Firebase callback runs only when asked, on the caller's
    // thread.
    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The whole list is serialized as one value and prefixed with a data= form field, matching
        // the form-urlencoded content type set in upload.
        val usageData = "data=" + serialize(usageEvents).encode()
        val binaryData = usageData.toByteArray()
        val deflatedData = binaryData.compressAll()
        return Pair(usageEvents, deflatedData)
    }

    private fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // Nothing is sent for an empty batch, which happens when the cache file is missing or
        // empty.
        if (usageEvents.isEmpty()) return

        val request: Request = Request.Builder()
            .url(usageUrl)
            .header("Content-Encoding", "deflate")
            .post(deflatedBytes.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()))
            .build()
        // The call is asynchronous and one of the two callbacks runs per batch; each path calls
        // recycle only after the events were cached or reported as sent.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }
                // A missing body or an unknown length of -1 is coerced to 0, so it adds nothing to
                // the total.
                val requestBodyLen = 0L.coerceAtLeast(response.request.body?.contentLength() ?: -1)
                val responseLen = 0L.coerceAtLeast(response.body?.contentLength() ?: -1)
                bytesTransferred.addAndGet(requestBodyLen + responseLen)
                UsageEvent.recycle(usageEvents)
                // Closing the body releases the connection back to OkHttp.
                response.body?.close()
            }
        })
    }

    // Shares the instance lock with getAndEmptyCache, so a read-and-delete never interleaves with
    // an append. On an IOException the events are dropped and only their category/action pairs are
    // reported through logToServer.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            FileOutputStream(usageCacheFile, true).use { outputStream ->
                usageEvents.forEach {
                    serialize(it, outputStream)
                    outputStream.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            val size = usageEvents.size
            val messageSet = usageEvents
                .map(::getSimpleString)
            logToServer(e, "Missed $size events: $messageSet")
        }
    }

    // Deletes the file right after reading it while still holding the lock, so later appends start
    // a new file and are not read twice. Returns an empty list when no file exists.
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        var list = listOf<UsageEvent>()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                list = readValues(it).toList()
                usageCacheFile.delete()
            }
        }
        return list
    }

    private fun getSimpleString(usageEvent: UsageEvent): String {
        return "${usageEvent.event_category}/${usageEvent.event_action}"
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(
            versionName: String,
            versionCode: Int,
            isFlipsterBuild: Boolean,
            isDebugBuild: Boolean
        ): String {
            // A debug build overrides the b suffix; e.g. ("5.0", 123, true, true) gives
            // "5.0-123d", and neither flag gives "5.0-123".
            var release = ""
            if (isFlipsterBuild) {
                release = "b"
            }
            if (isDebugBuild) {
                release = "d"
            }
            return "$versionName-$versionCode$release"
        }
    }
}
