package flipboard.service

import flipboard.json.JsonUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.Logger
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's usage manager, which UsageEvent submits to: batches go to the Flap host's "v1/usage" endpoint (the path
 * is this build's choice; the code names none) with the current user and device; failed ones wait in the cache file
 * (one JSON event a line) until the network is back.
 */
class AppUsageManager(private val manager: FlipboardManager, httpClient: OkHttpClient) : UsageManager(
    manager.context, httpClient, logToServer = { throwable, message -> Logger.main.error(throwable); Logger.main.warning("%s", message) }
) {
    override val productType = UsageEvent.ProductType.android
    override val version: String = constructAppVersionString(manager.versionName, manager.buildNumber, false, manager.isDebugMode)
    override val usageUrl: String get() = FlapBaseUrlSettings.baseUrl.trimEnd('/') + "/v1/usage"
    override val userId: Long get() = manager.user.uid?.toLongOrNull() ?: 0L
    override val udid: String? get() = manager.udid

    override fun serialize(usageEvent: Any): String = JsonUtils.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) = outputStream.write(JsonUtils.toJsonBytes(usageEvent))

    override fun readValues(inputStream: InputStream): List<UsageEvent> =
        inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.mapNotNull { JsonUtils.fromJson(it, UsageEvent::class.java) }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) = Unit
}
