package ud

import android.content.Context
import android.content.SharedPreferences

/**
 * Opens the app's named preference files; each file is stored under the name of its [PrefFile] entry.
 */
object PreferenceUtils {
    @Suppress("EnumEntryName")
    enum class PrefFile { flipboard_settings, user_settings, flipboard_settings_no_backup }

    fun getPrefs(context: Context, prefFile: PrefFile): SharedPreferences =
        context.getSharedPreferences(prefFile.name, Context.MODE_PRIVATE)
}
