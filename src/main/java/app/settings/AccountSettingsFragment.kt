/*
 * Builds the account settings screen in code as three categories added in order: account actions,
 * an optional federation section and sign-out. Most rows either launch another screen or open a
 * confirmation step. The two switches pass their toggle to SocialAccountHelper together with three
 * callbacks: one disables the switch, one re-enables it, and one puts its checked state back. The
 * private helpers below act only on the switch they are given, so the privacy switch reuses the
 * same helpers as the federation switch.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountHelper
import app.prefs.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ads2.BrandText
import ads2.DialogBuilders

/**
 * Settings screen that allows you to change account details like email and password
 * as well as sign out.
 */
class AccountSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The categories appear on screen in the order of these calls, because each helper appends its
     * category to the same screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addAccountPreferences(context, screen)
        addFederationPreferences(context, screen)
        addLogOutPreference(context, screen)
        setPreferenceScreen(screen)
    }

    /**
     * Disables the switch and leaves its checked state as it is; it is passed as the first
     * callback to both confirmation flows.
     */
    private fun uncheckFederationSwitch(federationSwitch: SwitchPreferenceCompat) {
        federationSwitch.setEnabled(false)
    }

    /**
     * Re-enables the switch and leaves its checked state unchanged.
     */
    private fun checkFederationSwitch(federationSwitch: SwitchPreferenceCompat) {
        federationSwitch.setEnabled(true)
    }

    /**
     * Sets the checked state to the opposite of value, which undoes a toggle: for value true the
     * switch ends up unchecked.
     */
    private fun setFederationSwitchInverted(federationSwitch: SwitchPreferenceCompat, value: Boolean) {
        federationSwitch.setChecked(!value)
    }


    private fun addFederationPreferences(context: Context, screen: PreferenceScreen) {
        // Users who are not eligible get no federation category at all.
        if (!FlipboardManager.instance.user.activityPubEligible) {
            return
        }

        val category = FLPreferenceCategory(context)
        category.setOrderingAsAdded(true)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val federationSwitch = SwitchPreferenceCompat(context).apply {
            setChecked(FlipboardManager.instance.user.activityPubEnabled)
            setTitle(R.string.activity_pub_federation_toggle)
            setIconSpaceReserved(false)
        }
        category.addPreference(federationSwitch)

        // Returns early when the account or its screen name is missing. The switch stays on
        // screen, but neither the copy row nor the switch's click listener below is added.
        val federatedUsername = FlipboardManager.instance.user.getAccount("flipboard")?.screenName?.let(BrandText::formatFederatedUsername) ?: return

        val copyUsernamePreference = Preference(context).apply {
            // The row starts visible only when federation is on; the enable callback below
            // re-syncs its visibility with the switch.
            setVisible(federationSwitch.isChecked())
            setTitle(R.string.federated_username_copy)
            setSummary(federatedUsername)
            setOnPreferenceClickListener {
                // Copies the formatted federated name, which is the same text shown as the
                // summary.
                ViewUtils.copyToClipboard(context, federatedUsername)
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(copyUsernamePreference)

        federationSwitch.setOnPreferenceClickListener {
            // The switch has already flipped when its click listener runs, so this is the
            // requested state. For example, turning federation on gives true, and the revert
            // callback would then set the switch back to unchecked.
            val newValue = federationSwitch.isChecked()
            SocialAccountHelper.confirmActivityPubFederation(
                context,
                newValue,
                { uncheckFederationSwitch(federationSwitch) },
                { checkFederationSwitch(federationSwitch).also { copyUsernamePreference.setVisible(federationSwitch.isChecked()) } },
                { setFederationSwitchInverted(federationSwitch, newValue) }
            )
            // Returning true marks the click as handled by this listener.
            true
        }
    }

    private fun addLogOutPreference(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setOrderingAsAdded(true)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val logoutPreference = Preference(context).apply {
            setTitle(R.string.log_out)
            setOnPreferenceClickListener {
                // Sign-out happens only after the user confirms in this dialog.
                MaterialAlertDialogBuilder(context).apply {
                    // The title string is formatted with the app title as its argument.
                    DialogBuilders.applyTitle(this, getString(R.string.confirm_log_out_title_format, getString(R.string.flipboard_app_title)))
                    setMessage(R.string.confirm_sign_out_msg_flipboard)
                    // Only the positive button signs out, passing the hosting activity; the
                    // negative button has no listener and only dismisses the dialog.
                    setPositiveButton(R.string.log_out) { _, _ ->
                        FlipboardManager.instance.logOutWithScreen(activity)
                    }
                    setNegativeButton(R.string.cancel_button, null)
                }.show()
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(logoutPreference)
    }

    private fun addAccountPreferences(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        // Ordering-as-added keeps the rows in the order they are appended below, not sorted.
        category.setOrderingAsAdded(true)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val changeEmailPreference = Preference(context).apply {
            setTitle(R.string.change_email)
            setOnPreferenceClickListener {
                // The email and password rows open the same activity and differ only in the int
                // argument.
                GenericActivity.start(context, 1)
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(changeEmailPreference)

        val updatePasswordPreference = Preference(context).apply {
            setTitle(R.string.update_password)
            setOnPreferenceClickListener {
                GenericActivity.start(context, 0)
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(updatePasswordPreference)

        val editProfilePreference = Preference(context).apply {
            setTitle(R.string.edit_profile)
            // This row has no click listener, so a click falls through to the preference's intent
            // and starts the profile editor.
            setIntent(Intent(context, EditProfileActivity::class.java))
            setIconSpaceReserved(false)
        }
        category.addPreference(editProfilePreference)

        val privateAccountSwitch = SwitchPreferenceCompat(context).apply {
            // Starts from the current user's stored private-profile flag.
            setChecked(FlipboardManager.instance.user.privateProfile)
            setTitle(R.string.privacy_settings_switch_title)
            setOnPreferenceClickListener {
                // This is read after the toggle, so it is the requested privacy value.
                val newValue = this@apply.isChecked()
                // Uses the same disable, enable and revert helpers as the federation switch,
                // applied to this switch.
                SocialAccountHelper.confirmAccountPrivacy(
                    context,
                    newValue,
                    { uncheckFederationSwitch(this@apply) },
                    { checkFederationSwitch(this@apply) },
                    { setFederationSwitchInverted(this@apply, newValue) }
                )
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(privateAccountSwitch)
    }
}
