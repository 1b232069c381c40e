/*
 * Holds the two search-topics test flags that ExperimentManager sets from the server client test.
 * On internal builds, a nonzero value of the pref_key_search_more_topics_override setting replaces
 * them using the same group codes: 3 sets A, 4 sets B, 5 sets both, and any other nonzero code
 * sets neither.
 */
package flipboard.abtest

import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

object SearchTopicsOverride {
    /**
     * Kept in memory only, so both are false at process start until a server parse sets them.
     */
    private var overrideA = false
    private var overrideB = false

    fun isOverrideA(): Boolean {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.isInternalBuild) {
            val override = AppPreferences.settingsPrefs
                .getString("pref_key_search_more_topics_override", "0")
            if (override != "0") {
                return override == "3" || override == "5"
            }
        }
        return overrideA
    }

    fun isOverrideB(): Boolean {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.isInternalBuild) {
            val override = AppPreferences.settingsPrefs
                .getString("pref_key_search_more_topics_override", "0")
            if (override != "0") {
                return override == "4" || override == "5"
            }
        }
        return overrideB
    }

    fun setOverrideA(overrideA: Boolean) {
        this.overrideA = overrideA
    }

    fun setOverrideB(overrideB: Boolean) {
        this.overrideB = overrideB
    }
}
