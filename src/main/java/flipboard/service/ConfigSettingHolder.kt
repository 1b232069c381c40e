package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Singleton giving access to the ConfigSetting
 */
object ConfigSettingHolder {
    /**
     * Delegates to ConfigLoader.getConfig on every call, with no caching here.
     */
    @JvmStatic
    fun getConfigSetting(): ConfigSetting {
        return ConfigLoader.getConfig()
    }
    @JvmStatic fun getSettings() = getConfigSetting()
}
