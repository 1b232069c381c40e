package config

/**
 * What the app tells about itself and the device it runs on.
 */
interface AppInfo {
    val appName: String
    val versionName: String
    val versionCode: Int
    val osVersion: String
    val sdkVersion: Int
    val manufacturer: String
    val model: String
    val isDebugBuild: Boolean
    val isBetaBuild: Boolean
    val isTablet: Boolean
}

data class AppInfoImpl(
    override val appName: String,
    override val versionName: String,
    override val versionCode: Int,
    override val osVersion: String,
    override val sdkVersion: Int,
    override val manufacturer: String,
    override val model: String,
    override val isDebugBuild: Boolean,
    override val isBetaBuild: Boolean,
    override val isTablet: Boolean,
) : AppInfo
