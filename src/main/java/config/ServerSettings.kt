package config

import android.content.SharedPreferences

/**
 * Where the content API is: the default base URL, unless a developer has set an override in the
 * settings (pref_key_flap_base_url_override).
 */
interface ServerSettings {
    val baseUrl: String
}

class ServerSettingsImpl(private val settingsPrefs: SharedPreferences, private val defaultBaseUrl: String) : ServerSettings {
    override val baseUrl: String
        get() = settingsPrefs.getString("pref_key_flap_base_url_override", null)?.takeIf { it.isNotBlank() } ?: defaultBaseUrl
}
