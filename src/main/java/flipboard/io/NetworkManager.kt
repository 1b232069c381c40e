package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import reactive.EventBus
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import text.ColorUtils
import text.FeatureFlags
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import io.reactivex.rxjava3.core.Observable

/**
 * Keeps track of the current network state and parameters.
 */
class NetworkManager(
        private val prefs: SharedPreferences,
        private val logger: (msg: String) -> Unit,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context,
        pingInterval: Long) {

    /**
     * Mobile data modes: enabled, ondemand, ondemand_video_only, disabled.
     *
     * Always enabled on wifi.
     */
    var mode: String? = null
        private set
    /**
     * Starts as connected and not on wifi until a connectivity broadcast reports otherwise.
     */
    private var connected = true
    /**
     * When the app is not active this starts true, so isActive() stays false until resume().
     */
    private var paused = !FeatureFlags.isAppActive()
    private var wifi = false
    private var metered = false
    private val stateSubject = EventBus<NetworkState>()

    /** The shared HTTP client. */
    private val client: OkHttpClient

    init {
        // This runs after the fields above are initialized, which matters because setMode posts on
        // stateSubject. Since mode starts null, this call always writes the value back to prefs
        // and posts a state.
        setMode(prefs.getString("mobile_data", "enabled"))

        // Build the OkHttpClient.
        val builder = OkHttpClient.Builder()
        // Each manager gets its own jar, so API cookies live only in this object's memory.
        builder.cookieJar(ApiCookieJar())

        // Add interceptors.
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        // pingInterval is interpreted as seconds.
        builder.pingInterval(pingInterval, TimeUnit.SECONDS)

        client = builder.build()

        // Listen for network status changes.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == "android.net.conn.CONNECTIVITY_CHANGE") {
                    var connectivityManager: ConnectivityManager? = null
                    try {
                        // If the service is missing, the non-null cast throws; the catch then
                        // leaves connectivityManager null.
                        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (ex: Exception) {
                        // Handled below as a missing connectivity service.
                    }

                    if (connectivityManager != null) {
                        // Updating metered never posts a state, because isActive() does not read
                        // it.
                        setMetered(connectivityManager.isActiveNetworkMetered)
                        val networkInfo = connectivityManager.activeNetworkInfo
                        val wifi = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
                        // "Connected" here means only that an active network exists.
                        val connected = networkInfo != null
                        // The broadcast sets only connectivity and wifi; the current paused flag
                        // is kept as it is.
                        updateState(connected, isPaused(), wifi)
                    } else {
                        // Without a connectivity service, assume connected and not on wifi.
                        updateState(true, isPaused(), false)
                    }
                }
            }
        }

        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        context.registerReceiver(receiver, filter)
        // Requests run while the app is in the foreground.
        FeatureFlags.events().subscribe { if (it is FeatureFlags.Event.Foreground) resume() else if (it is FeatureFlags.Event.Background) pause() }

    }

    /** The characters we use to generate random ids. */
     private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    private val random = Random()

    @Synchronized
    fun generateId(): String {
        // Always 10 characters, "a-" followed by 8 of the 36 symbols, for example "a-k3x9q0zb".
        // That gives 36^8 ≈ 2.8e12 possible ids.
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }

        return sb.toString()
    }

    /** Get the shared HTTP client. */
    fun getClient() = client
    val okHttpClient: OkHttpClient get() = client

    /** Get the current network state, observable. */
    fun observeState(): Observable<NetworkState> {
        return stateSubject.observe()
    }

    /** Are we currently paused? */
    fun isPaused(): Boolean {
        return paused
    }

    /** Is the API enabled? */
    fun isEnabled(): Boolean {
        // Wifi always enables the API. Off wifi, only "disabled" blocks it; a null mode or either
        // ondemand mode still counts as enabled.
        return connected && (wifi || mode != "disabled")
    }

    fun isPausedFlag(): Boolean {
        return paused
    }

    /** Is the API active and running right now? */
    fun isActive(): Boolean {
        return isEnabled() && !isPausedFlag()
    }

    /** The network type: none, wifi or mobile. */
    fun getNetworkType(): String {
        if (!isEnabled()) {
            return "none"
        } else {
            if (isOnWifi()) {
                return "wifi"
            }
            return "mobile"
        }
    }

    fun isConnected(): Boolean {
        return connected
    }

    fun isOnWifi(): Boolean {
        return connected && wifi
    }

    fun isMetered(): Boolean {
        return metered
    }

    /** Create a [Request.Builder] with the default settings. */
    fun createRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // These are exactly the two encodings that decodeResponseStream and the request logger
        // unwrap.
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    /**
     * Sync on demand only when off wifi and the mode is ondemand or disabled.
     */
    fun shouldSyncOnDemand(): Boolean {
        // Off wifi, "disabled" returns true here even though isEnabled() is false; "enabled"
        // returns false.
        return (!isOnWifi() && (mode == "ondemand" || mode == "disabled"))
    }

    fun isOnDemandVideoOnly(): Boolean {
        return (!isOnWifi() && mode == "ondemand_video_only")
    }

    fun pause() {
        // Connectivity and wifi stay as they are. updateState posts only if paused actually
        // changes.
        updateState(connected, true, wifi)
    }

    fun resume() {
        updateState(connected, false, wifi)
    }

    /** Get the FL-JOB-ID for the given [Response]. */
    fun getJobId(response: Response?): String? {
        return response?.header("FL-JOB-ID")

    }

    /** Attempt to decode an [InputStream] according to the `Content-Encoding` header from the given [Response]. */
    @Throws(IOException::class)
    fun decodeResponseStream(response: Response?): InputStream {
        // This only prints a warning; the stream is still opened on the main thread.
        if (ColorUtils.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }
        if (response == null) {
            throw IOException("null response")
        }

        val responseBody = response.body ?: throw IOException("null response entity")
        logger("request input " + response.request.url)

        val input = responseBody.byteStream()
        val encoding = response.header("Content-Encoding")
        // A missing header returns the body stream unchanged. The match ignores case, and any
        // other value throws IOException.
        if (encoding != null) {
            if (encoding.equals("gzip", ignoreCase = true)) {
                return GZIPInputStream(input)
            } else if (encoding.equals("deflate", ignoreCase = true)) {
                return InflaterInputStream(input)
            } else {
                throw IOException("unknown content encoding: " + encoding)
            }
        }
        return input
    }

    @Synchronized
    fun updateState(connected: Boolean, paused: Boolean, wifi: Boolean) {
        // Observers hear only about changes to these three flags. A change can still repeat the
        // previous state, e.g. wifi toggling while paused posts DisconnectedState again.
        if (this.connected == connected && this.paused == paused && this.wifi == wifi) {
            return
        }

        this.connected = connected
        this.paused = paused
        this.wifi = wifi
        // The fields are assigned before posting so that isActive() and isOnWifi() see the new
        // values.
        stateSubject.post(if (this.isActive()) ConnectedState(isOnWifi()) else DisconnectedState())
    }

    fun setMetered(metered: Boolean) {
        this.metered = metered
    }

    /** Set the new network mode (ondemand, enabled, disabled). */
    fun setMode(mode: String?) {
        // An unchanged mode skips both the prefs write and the post.
        if (this.mode == mode) {
            return
        }
        this.mode = mode
        if (mode != null) {
            // A null mode removes the key, so the next construction falls back to "enabled".
            prefs.edit().putString("mobile_data", mode).apply()
        } else {
            prefs.edit().remove("mobile_data").apply()
        }
        stateSubject.post(if (isActive()) ConnectedState(isOnWifi()) else DisconnectedState())
    }

    /** Log a request that's been handed off to a WebView. */
    fun logWebRequest(url: String) {
        // Beacon URLs are never logged.
        if (url.startsWith("https://beacon.api.example/")) {
            return
        }

        logger("web request: " + url)
    }

    val httpClient: OkHttpClient @JvmName("httpClientValue") get() = client
    fun getHttpClient() = client
    val clientHolder get() = client
    fun newRequestBuilder() = createRequestBuilder()
    fun readResponseBody(response: Response?) = decodeResponseStream(response)
    fun getStateChanges() = observeState()
    fun isRestricted() = shouldSyncOnDemand()
    fun isOnDemandDataOnly() = shouldSyncOnDemand()
    /** Mobile data is switched off and there is no wifi. */
    fun isCellularBlocked() = !isOnWifi() && mode == "disabled"
    val isOnline get() = isConnected()
    fun isNetworkAvailable() = isEnabled()
    fun isWifiConnected() = isOnWifi()
    /** A failed request with a connection up was refused by the server rather than the network. */
    fun wasRequestError() = isConnected()
    fun getMobileDataLevel() = mode
    fun getMobileDataSetting() = mode
    val loadMoreMode get() = mode
    fun setMobileDataLevel(mode: String?) = setMode(mode)
    val connectionType get() = getNetworkType()
    fun trackRequest(url: String) = logWebRequest(url)
    fun onUrlLoading(url: String) = logWebRequest(url)
    val isConnected: Boolean @JvmName("connectedValue") get() = connected
    val isPaused: Boolean @JvmName("pausedValue") get() = paused
    val isMetered: Boolean @JvmName("meteredValue") get() = metered
    val isWifi get() = isOnWifi()
    val networkType: String @JvmName("networkTypeValue") get() = getNetworkType()
    val reduceDataUseSetting get() = mode
    val isAvailable get() = isEnabled()
    /** A new id for each request, sent as jobid. */
    val jobId: String get() = generateId()

    companion object
}
