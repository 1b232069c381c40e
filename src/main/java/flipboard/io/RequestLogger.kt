/*
 * Records API requests that pass through its OkHttp interceptor as JSON files in a requestLogs
 * cache directory, and reads them back newest first. The interceptor lets the call proceed. For
 * API requests it fills a RequestLogEntry with the method, status, job id and either the parsed
 * response body or the error, then writes it. The write runs under a lock that also trims the
 * directory to 50 files. The response, or the IOException from proceed, is handed back to the
 * chain unchanged.
 */
package flipboard.io

import android.util.Log
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import java.util.NoSuchElementException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A helper class for logging requests for debugging purposes.
 */
class RequestLogger {

    /**
     * Lazy, so FlipboardManager is first touched on the first write or load.
     */
    private val logDir: File by lazy {
        val file = File(FlipboardManager.getInstance().context.cacheDir, "requestLogs")

        // Remove a plain file in the way so the directory can be created.
        if (file.isFile) {
            file.delete()
        }

        // The mkdirs result is unchecked. If the directory is missing, listFiles later returns
        // null and loadEntries gives an empty list.
        file.mkdirs()
        file
    }

    private val interceptor = object : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // After the try, either response is set or clientException holds the IOException from
            // proceed.
            var response: Response? = null
            val entry = RequestLogEntry()
            var clientException: IOException? = null
            entry.url = request.url.toString()
            entry.startTimeUTC = System.currentTimeMillis()

            try {
                response = chain.proceed(request)
                // The URL is re-read from the response because the request that produced it can
                // differ from the original one, as after a redirect.
                entry.url = response.request.url.toString()
            } catch (ex: IOException) {
                // Keep the exception so it can be logged, then rethrow it below.
                clientException = ex
            }

            // Only entries flagged as API requests are filled and written; other requests pass
            // straight through.
            if (entry.isFlipboardApiRequest) {
                try {
                    response?.let { entry.flJobId = FlipboardManager.getInstance().networkManager.getJobId(it) }
                    entry.httpMethod = request.method

                    if (clientException != null) {
                        // When proceed failed, the only response data recorded is the exception
                        // text.
                        entry.response = androidx.collection.ArrayMap()
                        entry.response.put("exception", clientException.toString())


                    } else {


                        // response is non-null here because clientException is null.
                        entry.statusCode = response!!.code
                        // peekBody buffers up to Integer.MAX_VALUE bytes into a separate copy, so
                        // the real body stays unread for the caller.
                        val body = response.peekBody(Integer.MAX_VALUE.toLong())
                        // This is the size of the buffered copy before any decoding below.
                        entry.responseSizeBytes = body.contentLength()

                        var inputStream = body.byteStream()
                        val encoding = response.header("Content-Encoding")
                        // Any other encoding is read as it is rather than raising an error.
                        if (encoding != null) {
                            if (encoding.equals("gzip", ignoreCase = true)) {
                                inputStream = GZIPInputStream(inputStream)
                            } else if (encoding.equals("deflate", ignoreCase = true)) {
                                inputStream = InflaterInputStream(inputStream)
                            }
                        }
                        // updateFeed bodies are read as a stream of JSON objects, each added to a
                        // list stored under streamed. Other bodies are parsed as one JSON object.
                        if (entry.url.contains("updateFeed")) {

                            val stream = JsonUtils.fromJsonStreamingGson(inputStream, object : TypeToken<Map<String, Any>>() {})
                            try {
                                val streamedResponse = ArrayList<Any?>()
                                while (stream.hasNext()) {
                                    try {
                                        // A NoSuchElementException on one element is logged, and
                                        // the loop goes on to the next hasNext check.
                                        streamedResponse.add(stream.next())
                                    } catch (ex: NoSuchElementException) {
                                        val logger = Logger.current()
                                        if (logger.isEnabled()) {
                                            // The tag carries the current logger's name unless
                                            // that logger is the root one.
                                            Log.e(if (logger == Logger.root) Logger.tag() else Logger.tag() + ": " + logger.name(),
                                                    "No Such Element exception parsing network request response for debugging", ex)
                                        }
                                    }
                                }

                                entry.response = androidx.collection.ArrayMap()
                                entry.response.put("streamed", streamedResponse)
                            } catch (ex: OutOfMemoryError) {
                                if (Logger.root.isEnabled()) {
                                    Log.e(Logger.tag(),
                                            "Out of memory parsing network request response for debugging", ex)
                                }
                                entry.response = androidx.collection.ArrayMap()
                                entry.response.put("client-side error", "out of memory while parsing for this log entry")
                            } finally {
                                // Closes the stream whether parsing finished or ran out of memory.
                                stream.close()
                            }
                        } else {
                            entry.response = JsonUtils.fromJson(inputStream, object : TypeToken<Map<String, Any>>() {})
                        }
                    }
                } catch (ex: Exception) {
                    // Any other failure while filling the entry replaces the response with the
                    // error message, so the entry is still written.
                    if (Logger.root.isEnabled()) {
                        Log.d(Logger.tag(), "Request was: " + entry.url, ex)
                    }
                    entry.response = androidx.collection.ArrayMap()
                    entry.response.put("client-side error", ex.message)
                }

                entry.finished = true
                writeEntry(entry)
            }
            // Rethrown only after the entry is written, so failed requests appear in the log too.
            if (clientException != null) {
                throw clientException
            }
            // This is non-null here, because chain.proceed either returned a response or threw an
            // IOException that was rethrown above.
            return response!!

        }
    }

    /**
     * Synchronized so that concurrent requests don't interleave writing and trimming the shared
     * directory.
     */
    @Synchronized
    private fun writeEntry(logEntry: RequestLogEntry) {
        val startTime = logEntry.startTimeUTC
        val endTime = System.currentTimeMillis()
        // The name is the start and end millis, for example 1000-1250.json.
        val fileName = "$startTime-$endTime.json"
        val file = File(logDir, fileName)
        // Clears any file already holding the same name before the new entry is written.
        file.delete()

        JsonUtils.toJsonFile(logEntry, file)

        // Expunge old entries, keeping the 50 most recent.
        val files = logDir.listFiles()
        if (files != null) {
            // Sorted newest first by lastModified, so drop(50) keeps the 50 newest files and
            // deletes the rest. With 53 files, three are removed.
            val iterable = files.sortedWith(recentFirstComparator)
            for (oldFile in iterable.drop(50)) {
                oldFile.delete()
            }
        }
    }

    /** Load the entries that have already been logged. */
    fun loadEntries(): List<RequestLogEntry> {

        val files = logDir.listFiles()
        // listFiles returns null when the directory does not exist or can't be read.
        if (files == null) {
            return emptyList()
        } else {

            val iterable = files.sortedWith(recentFirstFileComparator)
            val list = mutableListOf<RequestLogEntry>()
            for (file in iterable) {
                // Files for which fromJsonFile returns null are skipped, so the list can be
                // shorter than the number of files.
                val entry = JsonUtils.fromJsonFile(file, RequestLogEntry::class.java)
                if (entry != null) {
                    list += entry
                }
            }
            return list
        }
    }

    fun getInterceptor(): Interceptor {
        return interceptor
    }

    private class RecentFirstComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int {
            // b is compared with a, so files with a later lastModified come first.
            return java.lang.Long.compare(b.lastModified(), a.lastModified())
        }

    }

    private class RecentFirstFileComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int {
            // Same ordering as RecentFirstComparator; loadEntries uses this one.
            return java.lang.Long.compare(b.lastModified(), a.lastModified())
        }

    }

    companion object {

        /**
         * Both comparators hold no state, so one shared instance of each serves every
         * RequestLogger.
         */
        private val recentFirstComparator = RecentFirstComparator()

        private val recentFirstFileComparator = RecentFirstFileComparator()
    }

}
