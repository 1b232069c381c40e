/*
 * Holds three SharedPreferences files: settings, user settings and a no-backup settings file. Each
 * is opened through PreferenceUtils on first access and then reused. Java callers get the same
 * instances through plain getter methods, and AppPreferences is another name for the same object.
 */
package flipboard.service

import android.content.SharedPreferences
import ud.PreferenceUtils

// Provides access to app settings and user preference storage.

object SettingsPreferences {
/**
 * JvmName renames the generated getters, which would otherwise clash with the explicit
 * getSettingsPrefs-style functions below.
 */
@get:JvmName("settingsPrefsValue") val settingsPrefs: SharedPreferences by lazy { createSettingsPrefs() }
@get:JvmName("userPrefsValue") val userPrefs: SharedPreferences by lazy { createUserPrefs() }
@get:JvmName("noBackupPrefsValue") val noBackupPrefs: SharedPreferences by lazy { createNoBackupPrefs() }

fun getSettingsPrefs() = settingsPrefs
fun getUserPrefs() = userPrefs
fun getNoBackupPrefs() = noBackupPrefs
}

typealias AppPreferences = SettingsPreferences

/**
 * Reads FlipboardManager.instance.context, so it must not run before that context is available.
 */
private fun createSettingsPrefs(): SharedPreferences =
    PreferenceUtils.getPrefs(
        FlipboardManager.instance.context,
        PreferenceUtils.PrefFile.flipboard_settings
    )

private fun createUserPrefs(): SharedPreferences =
    PreferenceUtils.getPrefs(
        FlipboardManager.instance.context,
        PreferenceUtils.PrefFile.user_settings
    )

private fun createNoBackupPrefs(): SharedPreferences =
    PreferenceUtils.getPrefs(
        FlipboardManager.instance.context,
        PreferenceUtils.PrefFile.flipboard_settings_no_backup
    )
