package configprovider

import appconfig.AppConfig

/**
 * The app's configuration.
 */
object AppConfigProvider : AppConfig {
    override fun getAppName(): String = "flipboard"
}
