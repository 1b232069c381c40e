// Stand-in for the core of the on-device ATS identity SDK (its state holder LRAtsManagerHelper and the
// helpers the SDK's steps in app/bloom/sync call), which no registry here serves. Only the members those
// steps call, written from them: it keeps the SDK's state in memory (status, configuration, legal rule,
// sync status, last error), hands envelopes and results to the callbacks the facade (LRAtsManager)
// registered, and reaches the identity service through the app's ApiClient, which it makes with the
// geolocation repository and the deal bloom-filter sync (files listed in the SDK's Room database,
// app.bloomfilter.AtsDatabase) when the facade connects it to a base URL.
package app.bloom.sync

import android.content.Context
import android.net.ConnectivityManager
import app.api.ApiClient
import app.bloomfilter.AtsDatabase
import app.bloomfilter.BloomFilterDao
import app.sync.BloomFilterSyncCallback
import app.sync.EnvelopeCallback
import app.sync.SuccessCallback
import ats.api.AtsApiClient
import ats.api.BloomFilterService
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import geolocation.GeolocationRepository
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** The settings the SDK loaded: the on-device configuration file. */
class Settings(var configuration: Configuration? = null)

/** Tells whether the device is online. */
fun interface ConnectivityChecker {
    fun isConnected(): Boolean
}

/** Where the SDK writes its log files. */
class FileLogger {
    var logDirectory: String? = null
        private set

    fun setLogDirectory(directory: String) {
        logDirectory = directory
    }
}

/**
 * The deal bloom filters the SDK keeps on the device: the filter of each deal of its configuration
 * that the identity service lists as active, in a file of [directory], listed in the SDK's database.
 */
class BloomFilterSync internal constructor(
    private val directory: File,
    private val service: BloomFilterService,
    private val dao: BloomFilterDao,
) {
    private val http = OkHttpClient()

    /** The filters stored on the device. */
    var filters: List<BloomFilterData> = emptyList()
        private set

    suspend fun prepare() {
        directory.mkdirs()
    }

    suspend fun loadFilters() {
        filters = dao.getAllBloomFilters().filter { it.filePath != null && File(it.filePath).exists() }
    }

    suspend fun sync(isOffline: Boolean): DealIDStatus {
        if (isOffline) return DealIDStatus.OFFLINE
        val response = service.getActiveDeals(
            LRAtsManagerHelper.getAtsConfiguration()?.appId.orEmpty(),
            LRAtsManagerHelper.getSettings()?.configuration?.configurationId.orEmpty(),
        )
        val deals = response.body()
        if (!response.isSuccessful || deals == null) return failed("Active deals not fetched: HTTP ${response.code()}")
        for (stored in dao.getAllBloomFilters()) {
            if (deals.none { it.dealId == stored.dealId }) {
                stored.filePath?.let { File(it).delete() }
                dao.deleteBloomFilter(stored.dealId ?: continue)
            }
        }
        for (deal in deals) {
            val file = File(directory, deal.dealId ?: continue)
            http.newCall(Request.Builder().url(deal.url ?: continue).build()).execute().use {
                if (!it.isSuccessful) return failed("Bloom filter of ${deal.dealId} not fetched: HTTP ${it.code}")
                file.writeBytes(it.body!!.bytes())
            }
            dao.insertBloomFilter(BloomFilterData(deal.dealId, file.path, deal.dealName, deal.status, deal.version,
                deal.expiryDate, deal.salt, deal.inputSize, deal.sizeInBytes, deal.dateCreated, deal.accuracy, deal.creator))
        }
        loadFilters()
        return DealIDStatus.FULL
    }

    suspend fun retry() {
        LRAtsManagerHelper.handleDealIdStatus(sync(LRAtsManagerHelper.connectivityChecker()?.isConnected() == false))
    }

    private fun failed(message: String): DealIDStatus {
        LRAtsManagerHelper.setError(ErrorReport(message))
        return DealIDStatus.ERROR
    }
}

/** Fetches a fresh envelope for an envelope the app holds. */
interface EnvelopeFetcher {
    suspend fun fetchEnvelope(
        envelope: Envelope,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationType: Int,
        origin: String,
    ): Envelope?
}

internal object LRAtsManagerHelper {
    /** Sent with each request for the configuration file. */
    private const val SDK_VERSION = "1.0"
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var context: Context? = null
    private var atsApiClient: AtsApiClient? = null
    var apiClient: ApiClient? = null
    var geolocationRepository: GeolocationRepository? = null
    var envelopeFetcher: EnvelopeFetcher? = null
    var database: AtsDatabase? = null
    var bloomFilters: BloomFilterSync? = null

    /** Consent the app gives for users no privacy law covers. */
    var hasConsentForNoLegislation = false

    private var status = SdkStatus.NOT_INITIALIZED
    private var atsConfiguration: LRAtsConfiguration? = null
    private var legalRule: LegalRule? = null
    private var sdkReady = false
    private var active = true
    private var settings: Settings? = null
    private var cachedConfiguration: Configuration? = null
    private var syncStatus: BloomFilterSyncStatus? = null
    private var lastError: ErrorReport? = null
    private var fileLogger: FileLogger? = null

    private val initCallbacks = CopyOnWriteArrayList<SuccessCallback>()
    private var syncCallback: BloomFilterSyncCallback? = null
    private val envelopeCallbacks = ArrayList<Pair<LRIdentifierData, EnvelopeCallback>>()
    private val pendingEvents = CopyOnWriteArrayList<LREvent>()
    val events = CopyOnWriteArrayList<LREvent>()

    fun getStatus(): SdkStatus = status
    fun setStatus(status: SdkStatus) { this.status = status }
    fun getAtsConfiguration(): LRAtsConfiguration? = atsConfiguration
    fun setAtsConfiguration(configuration: LRAtsConfiguration?) { atsConfiguration = configuration }
    fun getLegalRule(): LegalRule? = legalRule
    fun setLegalRule(rule: LegalRule?) { legalRule = rule }
    fun setSdkReady(ready: Boolean) { sdkReady = ready }
    fun isSdkReady(): Boolean = sdkReady
    fun setActive(active: Boolean) { this.active = active }
    fun isActive(): Boolean = active
    fun getSettings(): Settings? = settings
    fun setError(error: ErrorReport) { lastError = error }
    fun lastError(): ErrorReport? = lastError
    fun setSyncStatus(status: BloomFilterSyncStatus) { syncStatus = status }
    fun syncStatus(): BloomFilterSyncStatus? = syncStatus
    fun fileLogger(): FileLogger? = fileLogger
    fun bloomFilterService(): BloomFilterSync? = bloomFilters

    /** Each caller's callback hears the end of the next initialisation, also when initialisations overlap. */
    fun setInitCallback(callback: SuccessCallback) { initCallbacks += callback }

    fun addEnvelopeCallback(data: LRIdentifierData, callback: EnvelopeCallback) {
        synchronized(envelopeCallbacks) { envelopeCallbacks += data to callback }
    }

    /** The SDK's database in [context], and its clients of the identity service at [baseUrl]; none without one. */
    fun connect(context: Context, baseUrl: String?) {
        val db = database.takeIf { context === this.context } ?: AtsDatabase.build(context)
        database = db
        this.context = context
        val client = baseUrl?.let { AtsApiClient(it) }
        atsApiClient = client
        apiClient = client?.let { ApiClient(it, null, null) }
        geolocationRepository = client?.let { GeolocationRepository(it) }
        bloomFilters = client?.let { BloomFilterSync(File(context.filesDir, "lr_ats_bloom_filters"), it.bloomFilterService, db.bloomFilterDao()) }
    }

    fun connectivityChecker(): ConnectivityChecker? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return ConnectivityChecker { manager.activeNetworkInfo?.isConnected == true }
    }

    /** Reads the settings: the service's configuration file and the device's geolocation, else what was loaded before. */
    suspend fun fetchInitialData() {
        atsApiClient?.let { client ->
            val response = runCatching { client.configurationService.getConfiguration(SDK_VERSION) }.getOrNull()
            if (response?.isSuccessful == true) cachedConfiguration = response.body()
            geolocationRepository?.fetchGeolocation()
        }
        settings = Settings(cachedConfiguration ?: settings?.configuration)
        if (context != null && fileLogger == null) fileLogger = FileLogger()
    }

    fun loadLocalData() {
        if (settings == null) settings = Settings(cachedConfiguration)
    }

    fun loadConfigFromCache() {
        if (settings?.configuration == null) settings?.configuration = cachedConfiguration
    }

    /** A country is enabled when the configuration lists no countries or lists the device's. */
    fun isCountryEnabled(): Boolean {
        val countries = settings?.configuration?.enabledCountries
        if (countries.isNullOrEmpty()) return true
        val country = geolocationRepository?.getGeolocation()?.country ?: return false
        return countries.any { it.equals(country, ignoreCase = true) }
    }

    /** No legal rule is known on the device, so the rule without legislation applies. */
    fun currentLegalRule(): LegalRule = legalRule ?: LegalRule.NO_LEGISLATION

    fun hasConsent(rule: LegalRule): Boolean = when (rule) {
        LegalRule.NO_LEGISLATION -> hasConsentForNoLegislation
        else -> false
    }

    fun prepareSdk() {
        status = SdkStatus.READY
        sdkReady = true
        lastError = null
        notifyInitialized(true, null)
    }

    fun notifyInitialized(success: Boolean, error: ErrorReport?) {
        if (!success && error != null) lastError = error
        val callbacks = initCallbacks.toList()
        initCallbacks.removeAll(callbacks)
        callbacks.forEach { it.onComplete(success, error) }
    }

    fun handleEnvelope(data: LRIdentifierData, envelope: Envelope? = null, errorReport: ErrorReport? = null) {
        notifyEnvelope(envelope = envelope, error = errorReport, identifier = data)
    }

    fun notifyEnvelope(envelope: Envelope?, error: ErrorReport?, identifier: LRIdentifierData) {
        if (error != null) lastError = error
        val callback = synchronized(envelopeCallbacks) {
            envelopeCallbacks.firstOrNull { it.first == identifier }?.also { envelopeCallbacks.remove(it) }
        }
        callback?.second?.onComplete(envelope, error)
    }

    fun sendEvent(event: LREvent) {
        events.add(event)
        pendingEvents.add(event)
    }

    fun trackEvent(event: LREvent) = sendEvent(event)

    /** Hands the events sent since the last flush on; they are kept in [events]. */
    fun dispatchPending() {
        pendingEvents.clear()
    }

    /** Filters are due when none were synced yet or the last sync failed. */
    fun shouldRefreshBloomFilters(): Boolean = bloomFilters != null && syncStatus != BloomFilterSyncStatus.FULL

    fun hasPendingFilters(): Boolean = false

    fun hasPendingSync(): Boolean = syncCallback != null

    fun startSync(listener: BloomFilterSyncCallback?) {
        syncCallback = listener
        scope.launch { syncFilters(listener) }
    }

    fun onSyncResult(status: BloomFilterSyncStatus?, error: ErrorReport?) {
        val callback = syncCallback
        syncCallback = null
        callback?.onComplete(status ?: BloomFilterSyncStatus.ERROR, error)
    }

    fun fetchDealIdStatus(): DealIDStatus? = when (syncStatus) {
        BloomFilterSyncStatus.FULL -> DealIDStatus.FULL
        BloomFilterSyncStatus.ERROR -> DealIDStatus.ERROR
        null -> null
    }

    fun handleDealIdStatus(status: DealIDStatus?) {
        when (status) {
            DealIDStatus.FULL -> syncStatus = BloomFilterSyncStatus.FULL
            DealIDStatus.ERROR, DealIDStatus.OFFLINE -> syncStatus = BloomFilterSyncStatus.ERROR
            null -> {}
        }
    }

    fun clearState() {
        lastError = null
        syncStatus = null
        settings = null
        syncCallback = null
    }

    fun clearStorage() {
        scope.launch { database?.deleteAllIdentifiers() }
    }

    fun resetCaches() {
        cachedConfiguration = null
        geolocationRepository?.geolocation = null
        pendingEvents.clear()
    }
}

// The helpers the SDK's steps call without naming the state holder.

internal fun isDeviceCountryEnabled(): Boolean = LRAtsManagerHelper.isCountryEnabled()

internal fun resolveLegalRule(): LegalRule = LRAtsManagerHelper.currentLegalRule()

internal fun setLegalRule(rule: LegalRule?) = LRAtsManagerHelper.setLegalRule(rule)

internal fun getLegalRule(): LegalRule? = LRAtsManagerHelper.getLegalRule()

internal fun hasConsent(rule: LegalRule): Boolean = LRAtsManagerHelper.hasConsent(rule)

internal fun getContext(): Context? = LRAtsManagerHelper.context

internal fun getGeolocationRepository(): GeolocationRepository? = LRAtsManagerHelper.geolocationRepository

internal fun getEnvelopeService(): EnvelopeFetcher? = LRAtsManagerHelper.envelopeFetcher

internal fun getDatabase(): AtsDatabase? = LRAtsManagerHelper.database

internal fun notifyEnvelope(envelope: Envelope?, error: ErrorReport?, identifier: LRIdentifierData) =
    LRAtsManagerHelper.notifyEnvelope(envelope, error, identifier)

internal fun dispatchPending() = LRAtsManagerHelper.dispatchPending()

private val bloomSyncLifecycleObserver by lazy { BloomSyncLifecycleObserver() }

internal fun lifecycleObserver(): BloomSyncLifecycleObserver = bloomSyncLifecycleObserver

/** Looks up the envelope of the identifier's non-empty hashes, sent as [envelopeType]. */
internal suspend fun CoroutineScope.sendIdentifiers(
    identifiers: Map<String, String?>,
    envelopeType: Int,
    identifier: LRIdentifierData,
) {
    val hashes = HashMap<String, String>()
    identifiers.forEach { (key, value) -> if (value != null) hashes[key] = value }
    GetEnvelopeForIdentifier(identifier, hashes, envelopeType).run(this)
}
