package config

/**
 * The app name sent with every content API request.
 */
interface AppConfigProvider {
    fun getAppName(): String
}
