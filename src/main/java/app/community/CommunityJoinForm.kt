/*
 * Builds the join form for a community group section, prefilled from the user's "flipboard"
 * account, and submits it. Each edit to the name or bio, and each finished avatar pick, re-runs
 * the validators. The validators set error text on the input layouts and also decide whether the
 * join button is enabled. A click first saves the profile, and only when that save completes does
 * the form update the local account, call the join endpoint and log usage; the button shows
 * progress until either path ends.
 */
package app.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.prefs.ViewUtils
import io.reactivex.rxjava3.functions.Consumer
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.CommunityListResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import observers.EmptyConsumer
import rx.LifecycleBinder
import text.ObservableUtils
import text.StringFormatter
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * navFrom is not stored as a property; the join button's click listener captures it and passes it
 * to submitJoin for the join usage event.
 */
class CommunityJoinForm(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView: TextView = view.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = view.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = view.findViewById(R.id.community_group_join_avatar)
    private val nameLayout: TextInputLayout = view.findViewById(R.id.community_group_join_full_name_text_input)
    private val nameInput: EditText = view.findViewById(R.id.community_group_join_full_name_edit_text)
    private val bioLayout: TextInputLayout = view.findViewById(R.id.community_group_join_bio_text_input)
    private val bioInput: EditText = view.findViewById(R.id.community_group_join_bio_edit_text)
    private val joinButton: IconButton = view.findViewById(R.id.community_group_join_button)
    /**
     * The completion callback re-checks the join button, so picking an avatar can enable it once
     * the name and bio are valid.
     */
    private var avatarLoader: AvatarPicker = AvatarPicker(activity, avatarView, onChooseComplete = { updateJoinButton() })
    private val nameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        titleView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_title),
            section.title
        )
        descriptionView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_description),
            section.title
        )
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateJoinButton()
            }
        }
        // If there is no such account, both fields start empty, so the name fails validation and
        // the button starts disabled.
        val unifiedUserAccount = FlipboardManager.instance.user.getAccount("flipboard")
        nameInput.setText(unifiedUserAccount?.name)
        nameInput.addTextChangedListener(textWatcher)
        bioInput.setText(unifiedUserAccount?.userService?.getDescription())
        bioInput.addTextChangedListener(textWatcher)
        // The fields are filled before the watcher is attached, so the prefill fires no callback;
        // this call sets the first button state and error text.
        updateJoinButton()
        joinButton.setOnClickListener {
            submitJoin(navFrom)
        }
    }

    /**
     * Counts the trimmed bio. "  hi  " counts as 2 and passes, all-blank input counts as 0 and
     * shows the required error, and anything over bioMaxLength shows the too-long error. A pass
     * clears any earlier error.
     */
    private fun validateBio(): Boolean {
        val bio = bioInput.text.trim().length
        return when {
            bio == 0 -> {
                bioLayout.error = activity.resources.getString(R.string.fl_account_reason_required)
                false
            }
            bio > bioMaxLength -> {
                bioLayout.error = activity.resources.getString(R.string.fl_account_reason_too_long)
                false
            }
            else -> {
                bioLayout.error = null
                true
            }
        }
    }

    /**
     * Same rules as validateBio, applied to the name field and nameMaxLength.
     */
    private fun validateName(): Boolean {
        val name = nameInput.text.trim().length
        return when {
            name == 0 -> {
                nameLayout.error = activity.resources.getString(R.string.fl_account_reason_required)
                false
            }
            name > nameMaxLength -> {
                nameLayout.error = activity.resources.getString(R.string.fl_account_reason_too_long)
                false
            }
            else -> {
                nameLayout.error = null
                true
            }
        }
    }

    private fun submitJoin(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without the account the click does nothing: no progress is shown and nothing is sent.
        val unifiedUserAccount = flipboardManager.user.getAccount("flipboard") ?: return
        val name = nameInput.text?.let { it.trim().toString() }
        val bio = bioInput.text?.let { it.trim().toString() }
        val avatarUrl = avatarLoader.avatarUrl
        // The button stays in its loading state until showContent runs, either in the profile
        // error handler or in the join chain's doFinally.
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))
        val profileObservable =
            ObservableUtils.wrap(flipboardManager.updateUserProfile(name, avatarUrl, bio, unifiedUserAccount.screenName))
        val profileResultObservable = LifecycleBinder.bind(profileObservable, activity)
        // The join request is built inside doOnComplete, so a failed profile save never reaches
        // it.
        profileResultObservable.doOnComplete {
            val saveProfileUsageEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            saveProfileUsageEvent.set(UsageEvent.CommonEventData.type, section.type)
            saveProfileUsageEvent.set(UsageEvent.CommonEventData.method, "save_profile")
            saveProfileUsageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
            saveProfileUsageEvent.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
            saveProfileUsageEvent.submit()
            // The local account changes only after the profile save completes, and it takes the
            // same trimmed values that were sent.
            unifiedUserAccount.setName(name)
            unifiedUserAccount.userService?.setDescription(bio)
            unifiedUserAccount.setProfileImageUrl(avatarUrl)
            // A mutable box shared by JoinSuccessHandler and the doFinally block below. It stays 0
            // unless a join result arrives, then becomes 1, and doFinally reports it as the
            // event's success value.
            val success = Ref.IntRef()
            success.element = 0

            val joinTarget = section.meta.joinTarget
            val communityObservable =
                flipboardManager.configProvider.apiService
                    .joinCommunityGroup(joinTarget)
                    .subscribeOn(Schedulers.io())
            val joinObservable =
                ObservableUtils.wrap(LifecycleBinder.bind(communityObservable,
                    activity
                ))
            joinObservable
                .doOnNext(JoinSuccessHandler(this, success))
                .doOnError(JoinErrorHandler(this))
                .doFinally {
                    joinButton.showContent()
                    val joinEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                    joinEvent.set(UsageEvent.CommonEventData.type, section.type)
                    joinEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
                    joinEvent.set(UsageEvent.CommonEventData.success, success.element)
                    joinEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    joinEvent.submit()
                }
                .subscribe(EmptyConsumer())
        }.doOnError {
            joinButton.showContent()
            ViewUtils.toast_shortish(activity, R.string.updateaccount_failed_title)
        }.subscribe(EmptyConsumer())
    }

    /**
     * For each result, calls the form's joinSuccess callback and then sets the shared flag to 1,
     * so the join event logs success.
     */
    private class JoinSuccessHandler(private val form: CommunityJoinForm, private val success: Ref.IntRef) : Consumer<CommunityListResult> {
        override fun accept(result: CommunityListResult) {
            form.joinSuccess.invoke()
            this.success.element = 1
        }
    }

    /**
     * Shows a generic error toast when the join request fails; the success flag stays 0.
     */
    private class JoinErrorHandler(private val form: CommunityJoinForm) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            ViewUtils.toast_shortish(form.activity, R.string.something_wrong_error_message)
        }
    }

    /**
     * Because && stops at the first false, the bio is checked, and its error refreshed, only when
     * the name passes. An avatar URL is also required. A disabled button gets the dimmed white_30
     * text colour.
     */
    private fun updateJoinButton() {
        val enabled: Boolean = validateName() && validateBio() && avatarLoader.avatarUrl != null
        val text_color: Int = if (enabled) R.color.white else R.color.white_30
        joinButton.setTextColor(ViewUtils.getColor(activity, text_color))
        joinButton.setEnabled(enabled)
    }
}
