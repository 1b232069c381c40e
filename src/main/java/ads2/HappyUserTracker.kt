package ads2

import android.annotation.SuppressLint
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.service.SettingsPreferences
import app.prefs.PrefsDelegates

/**
 * Tracks whether the user is a "happy user".
 *
 * Criteria for a happy user:
 * - Recorded app launches meet the configured minimum count
 * - No crash within the configured number of days
 * - At least a minimum number of detail views since the last crash
 * - Optionally, the locale check of [AppRestarter]
 */
object HappyUserTracker {

    /*
     * Preferences keys
     */
    private const val AUB_KEY_APP_LAUNCHES = "active_user_key_app_launches"
    private const val AUB_KEY_CRASH        = "happy_user_key_last_crash"
    /**
     * Removed by recordCrash, so the count restarts from 0 after each crash.
     */
    private const val AUB_KEY_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"

    /** In-memory flag, read and cleared by [consumeCrashFlag]. */
    private var crashReportPending: Boolean = false

    @JvmStatic
    @Synchronized
    fun setCrashReportPending(pending: Boolean) {
        crashReportPending = pending
    }

    /**
     * Reads and clears under the same lock, so a second call returns false until the flag is set
     * again.
     */
    @JvmStatic
    @Synchronized
    fun consumeCrashFlag(): Boolean {
        val pending = crashReportPending
        crashReportPending = false
        return pending
    }

    /**
     * Returns the number of recorded app launches.
     *
     * @return The recorded launch count.
     */
    private fun countRecentLaunches(): Int {
        val launches = PrefsDelegates.stringSetOrNull(SettingsPreferences.getSettingsPrefs(), AUB_KEY_APP_LAUNCHES)
        // Entries are pruned only in recordAppLaunch, so this count can include launches that have
        // aged past the window since then.
        return launches?.size ?: 0
    }

    /**
     * Evaluates whether the current user qualifies as a happy user.
     *
     * @return `true` when all happy-user criteria are met.
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val app = FlipboardManager.instance
        val settings = app.prefs
        val config = ConfigLoader.getConfig()

        // If we don't have a crash timestamp, assume this is the first
        // launch and set it to now.
        var lastCrash = settings.getLong(AUB_KEY_CRASH, 0)
        // A zero timestamp means no crash is stored yet, so now is saved as the start; a fresh
        // install must wait the full configured days before it can qualify.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            app.prefs.edit().putLong(AUB_KEY_CRASH, lastCrash).apply()
        }
        // Check that we meet the minimum time gap between crashes.
        val msSinceLastCrash = System.currentTimeMillis() - lastCrash
        // Converts days to ms: 86,400,000 ms per day, so 3 days gives 259,200,000. The Long
        // literal makes the product a Long.
        val minTimeSinceLastCrash = config.happyUserMinimumDaysSinceLastCrash * 86_400_000L
        if (msSinceLastCrash < minTimeSinceLastCrash) {
            return false
        }
        // Check that we've seen the minimum number of detail views without crashing.
        val detailViewsSinceLastCrash = settings.getInt(AUB_KEY_DETAIL_VIEWS, 0)
        if (detailViewsSinceLastCrash < config.happyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }
        // Check the locale requirement, if configured.
        if (config.happyUserHasOwnLocale && !AppRestarter.hasOwnLocale()) {
            return false
        }
        // Finally check that we meet the minimum frequency of use.
        val launches = countRecentLaunches()
        // Reached only when the crash, detail-view and locale checks have all passed.
        return launches >= config.activeUserMinimumAppUsesLastPeriod
    }

    /**
     * Records the current timestamp as a launch and prunes old entries outside the tracking window.
     */
    @JvmStatic
    fun recordAppLaunch() {
        var launches = PrefsDelegates.stringSetOrNull(SettingsPreferences.getSettingsPrefs(), AUB_KEY_APP_LAUNCHES)?.toMutableSet() ?: mutableSetOf()
        val config = ConfigLoader.getConfig()
        // Clear out any old entries.
        launches = launches.map { it.toLong() }
            .filter {
                (System.currentTimeMillis() - it) < config.activeUserMinimumAppUsesPeriod * 86_400_000L
            }.map { it.toString() }.toMutableSet()
        // Add this one.
        launches.add("${System.currentTimeMillis()}")
        // Save the result.
        SettingsPreferences.getSettingsPrefs().edit().putStringSet(AUB_KEY_APP_LAUNCHES, launches).apply()
    }

    /**
     * Records the current timestamp as the latest crash and resets all detail-view tracking.
     */
    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit() writes synchronously, so the crash time and the cleared counter are stored
        // before this returns, unlike the apply() calls elsewhere.
        FlipboardManager.instance.prefs.edit()
            .putLong(AUB_KEY_CRASH, System.currentTimeMillis())
            .remove(AUB_KEY_DETAIL_VIEWS)
            .commit()
    }

    /**
     * Increments the detail-view counter since the last crash.
     */
    @JvmStatic
    fun recordDetailView() {
        val i = FlipboardManager.instance
        i.prefs.edit()
            .putInt(
                AUB_KEY_DETAIL_VIEWS,
                i.prefs.getInt(AUB_KEY_DETAIL_VIEWS, 0) + 1
            )
            .apply()
    }

}
