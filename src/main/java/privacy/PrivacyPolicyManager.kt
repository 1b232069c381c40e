package privacy

import ads2.ActivityNavigator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AppDialog
import flipboard.service.ConfigLoader
import flipboard.service.SettingsPreferences

/**
 * Tells the user when the privacy policy the config points at is another one than the policy
 * they were last shown.
 */
object PrivacyPolicyManager {
    private const val KEY_SEEN_POLICY_URL = "pref_key_seen_privacy_policy_url"

    /**
     * Shows the notice and returns true when the policy changed. The first policy seen is only
     * recorded: a new user has not agreed to an older one.
     */
    fun shouldShowPrivacyChangedDialog(activity: FlipboardActivity): Boolean {
        val policyUrl = ConfigLoader.getConfig().getPrivacyPolicyURLString() ?: return false
        val prefs = SettingsPreferences.getSettingsPrefs()
        val seenUrl = prefs.getString(KEY_SEEN_POLICY_URL, null)
        if (seenUrl == policyUrl) {
            return false
        }
        prefs.edit().putString(KEY_SEEN_POLICY_URL, policyUrl).apply()
        if (seenUrl == null) {
            return false
        }
        AppDialog.createFromResources(activity, R.string.privacy_policy_changed_title, R.string.privacy_policy_changed_message)
            .setPrimaryAction(R.string.about_screen_privacy_policy) {
                ActivityNavigator.openUrl(activity, activity.getString(R.string.about_screen_privacy_policy), policyUrl, "privacy_policy_changed")
            }
            .setSecondaryAction(R.string.ok_button)
            .show()
        return true
    }
}
