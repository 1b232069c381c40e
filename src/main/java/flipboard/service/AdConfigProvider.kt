/*
 * Loads the app's ConfigSetting from the remote config.json, keeps it in memory and posts each
 * newly cached value on configSubject. getConfig parses lazily under a shared lock. Its first call
 * also subscribes to the remote file's ready events, so later downloads are parsed and cached
 * again. parseConfigFile reuses a processed copy on disk when the saved last-modified value
 * matches the file's cache header. Otherwise it reads the raw JSON, lifts this device type's
 * section of "idioms" to the top level and deserializes it, then mirrors chosen string flags into
 * settings preferences and rewrites the processed copy on the IO thread.
 */
package flipboard.service

import ads2.logNonFatal
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.ConfigSetting
import reactive.EventBus
import observers.EmptyConsumer as ObserverAdapter
import text.MapUtils
import text.subscribeOnIo as toIoThread
import io.reactivex.rxjava3.core.Observable
import java.io.File
import kotlin.reflect.full.memberProperties

/**
 * Guards the cached setting and the subscription flag inside getConfig.
 */
private val lock = Any()

val configSubject = EventBus<ConfigSetting>()

/**
 * Null until a parse succeeds; after that getConfig returns it without parsing again.
 */
private var cachedConfigSetting: ConfigSetting? = null

/**
 * Makes the ready-event subscription happen once per process, even while parsing keeps failing and
 * the cache stays null.
 */
private var readyEventsSubscribed = false

object ConfigLoader {
/**
 * The getter would compile to a JVM method named getConfig and clash with the function below, so
 * it is renamed.
 */
val config: ConfigSetting @JvmName("currentConfig") get() = getConfig()
fun config() = getConfig()

fun getConfig(): ConfigSetting {
    synchronized(lock) {
        var configSetting = cachedConfigSetting
        if (configSetting == null) {
            val remoteConfig = FlipboardManager.instance.getOrCreateConfig("config.json")
            if (!readyEventsSubscribed) {
                readyEventsSubscribed = true
                remoteConfig.readyEvents.doOnNext {
                    parseConfigFile(it)?.let { cacheConfig(it) }
                }.subscribe()
            }
            configSetting = parseConfigFile(remoteConfig)
            if (configSetting != null) {
                cacheConfig(configSetting)
            } else {
                // The default is returned but not cached, so the next call tries to parse again.
                configSetting = ConfigSetting()
                logNonFatal(IllegalStateException("Didn't have a valid config.json at launch"))
            }
        }

        return configSetting
    }
}
}

private fun parseConfigFile(remoteConfig: RemoteFile): ConfigSetting? {
    val preprocessedConfigFile = File(remoteConfig.file.absolutePath + "_processed")

    val cachedModified = remoteConfig.cacheHeaders.second
    val previouslyModified = FlipboardManager.instance.prefs.getString("pref_key_config_json_last_modified_timestamp", null)
    // If both timestamps are null they count as equal, so the processed copy is still reused when
    // it exists.
    if (cachedModified == previouslyModified && preprocessedConfigFile.exists()) {
        // A processed file that deserializes to null falls through to parsing the raw bytes.
        JsonUtils.fromFile(preprocessedConfigFile, ConfigSetting::class.java)?.let {
            return it
        }
    }

    val json = remoteConfig.readBytes()
    val result = try {
        // Pre-process the config before deserializing into ConfigSetting
        JsonUtils.fromBytes(json, object : TypeToken<MutableMap<String, Any?>>() {}) ?: return null
    } catch (e: Exception) {
        // Any parse error gives null and leaves the fallback to the caller.
        return null
    }

    // Overlay idiom config so deserializer sees idiom as a part of top-level config
    val deviceType = FlipboardManager.instance.deviceType
    // Example: with deviceType X and idioms {X: {a: 1}}, key a overwrites any top-level a and
    // idioms is removed; if X has no entry, idioms is kept.
    if (result.containsKey("idioms")) {
        val idioms = MapUtils.getMap(result, "idioms")
        if (idioms.containsKey(deviceType)) {
            val idiomConfig = MapUtils.getMap(idioms, deviceType)
            // merge idiom config to the result
            result.putAll(idiomConfig)
            result.remove("idioms")
        }
    }
    // The merged map is converted back to a JSON element so it deserializes the same way the file
    // would.
    JsonUtils.fromJsonElement(JsonUtils.toJsonElement(result), ConfigSetting::class.java)?.let { configSetting ->
        val editor = AppPreferences.settingsPrefs.edit()
        // Each entry maps a ConfigSetting property name to a preference key; the property is found
        // by reflection and null is stored unless its value is a String.
        ConfigSetting.stringConfigFlagsToSharedPrefMap.forEach {
            val keyValue = ConfigSetting::class.memberProperties.firstOrNull { member -> member.name == it.key }?.get(configSetting) as? String
            editor.putString(it.value, keyValue)
        }
        editor.apply()
        // The timestamp is saved only after the file is written, so a failed write keeps the old
        // timestamp.
        Observable.just(preprocessedConfigFile)
            .toIoThread()
            .doOnNext {
                JsonUtils.writeToFile(configSetting, preprocessedConfigFile)
                FlipboardManager.instance.prefs.edit { putString("pref_key_config_json_last_modified_timestamp", remoteConfig.cacheHeaders.second) }
            }.doOnError {
                it.printStackTrace()
            }.subscribe(ObserverAdapter())
        return configSetting
    }
    return null
}

/**
 * Only non-null values are posted to subscribers.
 */
private fun cacheConfig(value: ConfigSetting?) {
    cachedConfigSetting = value
    value?.let {
        configSubject.post(it)
    }
}
