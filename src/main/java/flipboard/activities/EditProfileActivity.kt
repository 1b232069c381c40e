/*
 * Lets the signed-in user edit their profile name, username, bio, avatar and private-profile
 * setting, then sends the edits to the server. onCreate fills the fields from the cached
 * "flipboard" account and attaches watchers so each edit reruns updateSaveButton. updateSaveButton
 * enables the save button only when validateName, validateBio and the username input all pass.
 * saveProfile sends the trimmed values, shows a loading dialog, and on success copies them into
 * the cached account before closing. The privacy switch is handled separately through
 * SocialAccountHelper, and avatarChooserComponent must be set in onCreate before any save can read
 * it.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import ui.LoadingDialog
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindActivityView
import flipboard.gui.lazyContextInteger
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountHelper
import rx.bindToLifecycle
import ads2.ActivityNavigator
import text.applySchedulers
import app.prefs.ViewUtils

class EditProfileActivity : FlipboardActivity() {

    /**
     * Assigned only in onCreate, after the account lookup succeeds, so saveProfile depends on
     * onCreate having got that far.
     */
    private lateinit var avatarChooserComponent: AvatarPicker

    private val nameEditText by bindActivityView<EditText>(R.id.edit_profile_name_edit_text)
    private val usernameEditText by bindActivityView<EditText>(R.id.edit_profile_username_edit_text)
    private val bioEditText by bindActivityView<EditText>(R.id.edit_profile_bio_edit_text)
    private val nameTextInput by bindActivityView<TextInputLayout>(R.id.edit_profile_name_text_input)
    private val usernameTextInput by bindActivityView<UsernameTextInput>(R.id.edit_profile_username_text_input)
    private val bioTextInput by bindActivityView<TextInputLayout>(R.id.edit_profile_bio_text_input)
    private val privateToggleContainer by bindActivityView<View>(R.id.edit_profile_toggle_private_container)
    private val privateToggleSwitch by bindActivityView<CompoundButton>(R.id.edit_profile_toggle_private)
    private val actionBarButton by bindActivityView<TextView>(R.id.edit_profile_save_button)

    /**
     * Both limits are compared against the raw, untrimmed text length, so leading or trailing
     * spaces count toward the limit even though saveProfile trims them before sending.
     */
    private val fullNameMaxLength by lazyContextInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength by lazyContextInteger(R.integer.user_bio_max_length)

    override fun getScreenName(): String =
        "account_update"

    /**
     * Sets or clears the bio field's visible error as a side effect, and accepts an empty bio. If
     * the limit were 160, a 161-character bio would fail here.
     */
    private fun validateBio(): Boolean {
        return if (bioEditText.text.length > bioMaxLength) {
            bioTextInput.error = getString(R.string.fl_account_reason_too_long)
            false
        } else {
            bioTextInput.error = null
            true
        }
    }

    private fun validateName(): Boolean {
        return when {
            // The blank check runs first, so a name of only spaces gets the "required" error
            // rather than passing the length check.
            nameEditText.text.isBlank() -> {
                nameTextInput.error = getString(R.string.fl_account_reason_required)
                false
            }
            nameEditText.text.length > fullNameMaxLength -> {
                nameTextInput.error = getString(R.string.fl_account_reason_too_long)
                false
            }
            else -> {
                nameTextInput.error = null
                true
            }
        }
    }

    private fun saveProfile() {
        // While isTouchActive is set, the click does nothing: no dialog is shown and no request is
        // made.
        if (FlipboardManager.instance.isTouchActive) {
            return
        }
        // Validation rejects blank names; only the trimmed text is sent.
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val loadingDialog = LoadingDialog(this, R.string.updating_account).also {
            // Cancelling only dismisses the dialog; the update request keeps running and its
            // callbacks still fire.
            it.setOnCancelListener { dismissDialogSafely(it) }
            showDialogSafely(it)
        }
        // bindToLifecycle ties the request to this activity, and the argument-less subscribe()
        // starts it, so doOnComplete and doOnError are the only result handlers.
        FlipboardManager.instance
                .updateUserProfile2(name, avatarUrl, bio, username)
                .applySchedulers()
                .doOnComplete {
                    // Mirror the saved values in the locally cached account
                    FlipboardManager.instance.user.getAccount("flipboard")?.let {
                        it.screenName = username
                        it.setName(name)
                        it.userService.description = bio
                        it.profileImageUrl = avatarUrl
                    }
                    dismissDialogSafely(loadingDialog)
                    finish()
                    applyExitTransition()
                }
                .doOnError {
                    dismissDialogSafely(loadingDialog)
                    // The message depends on connectivity when the failure arrives: if connected
                    // it shows the update-failed title, otherwise network-not-available.
                    ViewUtils.showError(this, if (FlipboardManager.instance.networkManager.isConnected()) {
                        getString(R.string.updateaccount_failed_title)
                    } else {
                        getString(R.string.network_not_available)
                    })
                }.bindToLifecycle(this).subscribe()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup if the base onCreate has already started finishing the activity.
        if (isFinishing) return
        setContentView(R.layout.edit_profile)
        // The saved state is applied before the listener is attached, so this initial value does
        // not start the privacy confirmation.
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile
        privateToggleSwitch.setOnCheckedChangeListener { _, checked ->
            SocialAccountHelper.confirmAccountPrivacy(this, checked,
                    {
                        privateToggleContainer.isEnabled = false
                        privateToggleSwitch.isEnabled = false
                    },
                    {
                        privateToggleContainer.isEnabled = true
                        privateToggleSwitch.isEnabled = true
                    },
                    {
                        // Flips the switch back, which calls this same listener again with the
                        // opposite value.
                        privateToggleSwitch.toggle()
                    })
        }
        actionBarButton.setOnClickListener {
            saveProfile()
        }
        privateToggleContainer.setOnClickListener {
            // Tapping the surrounding row goes through the same checked-change listener as tapping
            // the switch.
            privateToggleSwitch.toggle()
        }

        // With no cached account the activity closes here, before avatarChooserComponent is
        // assigned.
        val user = FlipboardManager.instance.user.getAccount("flipboard") ?: run {
            finish()
            return
        }

        val avatarSubtitle = findViewById<TextView>(R.id.edit_profile_avatar_subtitle)
        avatarSubtitle.paint?.let { paint ->
            paint.isUnderlineText = true
        }
        val avatarImage = findViewById<ImageView>(R.id.edit_profile_avatar)
        avatarChooserComponent = AvatarPicker(this, avatarImage, avatarSubtitle)

        // The text is set before the watcher is attached, so filling in the field does not run
        // updateSaveButton. The button keeps its layout state until the first edit.
        nameEditText.setText(user.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) = updateSaveButton()
        })

        usernameEditText.setText(user.screenName)
        usernameTextInput.onStateChanged = {
            updateSaveButton()
        }

        bioEditText.setText(user.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) = updateSaveButton()
        })

        findViewById<View>(R.id.edit_profile_more).setOnClickListener {
            ActivityNavigator.openUrl(this, null,
                    FlipboardManager.instance.resolveUrl(ConfigLoader.config.accountHelpURLString),
                    "profile")
        }
    }

    fun updateSaveButton() {
        // The && chain stops at the first failure. While the name is invalid, validateBio is not
        // called, so an old bio error can stay visible.
        val enabled = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = enabled
        // The text color follows the enabled state, so a disabled button also looks greyed out.
        val textColor = if (enabled) {
            ViewUtils.getThemeColor(this, R.attr.textPrimary)
        } else {
            ViewUtils.getColorCompat(this, R.color.text_lightgray)
        }
        actionBarButton.setTextColor(textColor)
    }
}
