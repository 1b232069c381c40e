/*
 * Keeps two lookup tables of services parsed from the services.json config, one keyed by service
 * id and one by content domain. Parsing runs once when the object is first used and again each
 * time the config file emits a ready event. Each run builds new maps and swaps them in, leaving
 * out services that are on the ignore list or that fail the minimum version check.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import flipboard.json.JsonUtils
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import text.VersionUtils

/**
 * Registry of ConfigService objects from services.json.
 */
object ConfigServiceRegistry {

    /**
     * Null until a parse succeeds; until then the public getters return an empty map.
     */
    private var serviceById: Map<String, ConfigService>? = null
    private var serviceByDomain: Map<String, ConfigService>? = null

    private val ignoredServiceIds = listOf("apple", "facebook", "googleplus")

    /**
     * Map of ConfigService objects indexed by their id.
     */
    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = serviceById ?: emptyMap()

    /**
     * Map of ConfigService objects indexed by their content domain.
     */
    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = serviceByDomain ?: emptyMap()

    init {
        val configFile = FlipboardManager.instance.getOrCreateConfig("services.json")
        parseServices(configFile)

        configFile.readyEvents
                .doOnNext(ConfigResponseConsumer)
                .subscribe()
    }

    private object ConfigResponseConsumer : Consumer<RemoteFile> {
        override fun accept(it: RemoteFile) {
            parseServices(it)
        }
    }

    private fun parseServices(remoteFile: RemoteFile) {
        // A missing file or unparseable JSON returns early, keeping the maps from the last
        // successful parse.
        val data = remoteFile.readBytes() ?: return
        val services = JsonUtils.fromJson(data, ConfigServices::class.java) ?: return
        val serviceById = mutableMapOf<String, ConfigService>()
        val serviceByDomain = mutableMapOf<String, ConfigService>()
        for (s in services.services) {
            if (!isServiceAllowed(s)) {
                continue
            }
            serviceById[s.id] = s
            // When two services list the same domain, the later one in the file wins; the same
            // holds for duplicate ids.
            s.contentDomainURLs?.forEach { contentUrl ->
                serviceByDomain[contentUrl] = s
            }
        }

        this.serviceById = serviceById
        this.serviceByDomain = serviceByDomain
    }

    @JvmStatic
    fun isServiceAllowed(configService: ConfigService): Boolean {
        /*
        Check for minimum required app version and per-service ignore list.
         */
        val minAndroidVersion = configService.minAndroidVersion

        // The ignore list is checked first, so an ignored id is rejected whatever its version; a
        // null minimum allows the service.
        if (ignoredServiceIds.contains(configService.id)) {
            return false
        }

        if (minAndroidVersion != null) {
            return VersionUtils.isAtLeast("4.3.40", minAndroidVersion)
        }

        return true
    }
}
