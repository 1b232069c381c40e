package flipboard.service

/**
 * The app's preference files, under the name most callers use for [SettingsPreferences].
 */
typealias AppPreferences = SettingsPreferences
