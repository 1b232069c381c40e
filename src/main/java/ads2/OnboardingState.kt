package ads2

import androidx.core.content.edit
import app.prefs.PrefsDelegates
import flipboard.service.SettingsPreferences
import text.LazyUtils

object OnboardingState {
    private const val STATE_NONE = 0

    private const val STATE_RESTART_NEEDED = 3

    private const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    @JvmStatic
    var state: Int by LazyUtils.lazyDelegate {
        PrefsDelegates.intPref(SettingsPreferences.getSettingsPrefs(), PREF_KEY_ONBOARDING_STATE, -1)
    }

    fun clearState() = SettingsPreferences.getSettingsPrefs().edit {
        remove(
            PREF_KEY_ONBOARDING_STATE
        )
    }

    fun isOnboardingNeeded() = state.let { it == STATE_NONE || it == STATE_RESTART_NEEDED }

    /** True once the user signed in to an account made before; a new account, or none, is a new user. */
    fun isExistingUser() = !SettingsPreferences.getSettingsPrefs().getBoolean("fresh_user", true)
}
