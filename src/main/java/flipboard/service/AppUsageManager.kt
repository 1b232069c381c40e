package flipboard.service

import ads2.logNonFatal
import android.content.Context
import app.identity.IdentityProvider
import flipboard.abtest.ExperimentManager
import flipboard.io.ConnectedState
import flipboard.json.JsonUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.Logger
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's usage manager: events go to the content API host, one JSON event per line in the
 * retry cache; cached events are sent again whenever the network comes back.
 */
class AppUsageManager(context: Context, httpClient: OkHttpClient, private val identity: IdentityProvider) :
    UsageManager(context, httpClient, logToServer = { throwable, message -> logNonFatal(throwable, message) }) {

    private val manager get() = FlipboardManager.instance

    init {
        manager.networkManager.observeState().filter { it is ConnectedState }.subscribe { networkBecameAvailable() }
    }

    override val productType get() = UsageEvent.ProductType.android
    override val version: String
        get() = constructAppVersionString(manager.versionName, manager.buildNumber, false, manager.isInternalBuild)
    override val usageUrl get() = FlapBaseUrlSettings.baseUrl.trimEnd('/') + "/v1/usage"
    override val userId get() = manager.user.uid?.toLongOrNull() ?: 0L
    override val udid get() = identity.getUdid()
    override val network get() = manager.networkManager.getNetworkType()
    override val runningExperiments get() = ExperimentManager.getClientExperiments()

    override fun serialize(usageEvent: Any): String = JsonUtils.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) = outputStream.write(JsonUtils.toJsonBytes(usageEvent))

    override fun readValues(inputStream: InputStream): List<UsageEvent> =
        inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.mapNotNull { JsonUtils.fromJson(it, UsageEvent::class.java) }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        Logger.child("usage").debug("%d usage events sent", usageEvents.size)
    }
}
