/*
 * Groups the account prompts behind posting, commenting and sign-in. It covers asking for or
 * confirming an email, asking to make a profile public, re-login after an expired session, opening
 * a service login screen, and confirming profile-privacy or federation changes. Each flow builds a
 * dialog, routes its buttons to small callback or consumer classes, and logs UsageEvent records as
 * it goes. Server updates run on an IO thread and deliver on main. Success consumers write the
 * returned value into the shared user, and error consumers show a generic message. Re-login guards
 * itself with the manager's refreshing flag, and the rate check keeps its counters and timestamps
 * in shared preferences.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.fragment.app.DialogFragment
import ads2.HappyUserTracker
import ads2.HelpshiftSupport
import dialogs.setTitleText
import app.prefs.ViewUtils
import io.reactivex.rxjava3.functions.Consumer
import dialogs.ActionDialog
import dialogs.ActionDialogCallback
import flipboard.activities.EditProfileActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.AppDialog
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import observers.EmptyConsumer
import text.StringFormatter
import text.StringUtils
import time.DateFormatter

/**
 * Holds no state of its own; every method reads the shared manager, config or preferences on each
 * call.
 */
object SocialAccountHelper {
    /**
     * Returns the object itself, so callers that go through an instance accessor reach the same
     * singleton.
     */
    val instance: SocialAccountHelper get() = this

    /**
     * Picks one of two dialogs by whether an address is on file. With none, the user is pointed to
     * support. With one, the user can send a confirmation mail. Either branch logs a display event
     * carrying the type, section and navFrom. A forReason equal to "comment" picks comment
     * wording, and any other value, empty included, gets post wording.
     */
    fun showConfirmEmailDialog(
      activity: FlipboardActivity,
      sectionId: String?,
      sectionTitle: String?,
      emailAddress: String?,
      forReason: String,
      navFrom: String
    ) {
        // An empty string is treated like null, so an empty address never reaches the confirm
        // dialog or the update request.
        if (emailAddress == null || emailAddress.isEmpty()) {
            ActionDialog()
              .also { dialog ->
                  dialog.setMessage(
                    if (forReason == "comment") R.string.require_email_address_to_comment else R.string.require_email_address_to_post)
                  dialog.setPositiveButton(R.string.settings_contact_support)
                  dialog.setNegativeButton(R.string.not_now_button)
                  // The callback keeps the activity so its positive button can open the support
                  // chat from it.
                  dialog.setCallback(ContactSupportDialogCallback(activity))
                  dialog.showInActivity(activity, "require_email")
              }

            UsageEvent
              .create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
              .also { usage ->
                  usage.set(UsageEvent.CommonEventData.type, "require_email")
                  usage.set(UsageEvent.CommonEventData.section_id, sectionId)
                  usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                  usage.submit()
              }
        } else {
            val title = activity.getString(R.string.confirm_email_header_title)
            // The address and the section title are passed in that order, so the placeholders in
            // both string resources must follow the same order.
            val message = activity.getString(
              if (forReason == "comment") R.string.confirm_email_to_comment else R.string.confirm_email_to_post_message,
              emailAddress, sectionTitle)

            AppDialog.Factory.createFromText(activity, title, message)
              .also { dialog ->
                  dialog.setPrimaryAction(R.string.verify_email_verify_email_button) {
                      // Only runs when the primary action is tapped; the server is not contacted
                      // just because the dialog was shown.
                      sendConfirmEmail(emailAddress, activity, sectionId, navFrom)
                  }
                  dialog.setSecondaryAction(R.string.not_now_button) {
                      onEmailNotNow(sectionId, navFrom)
                  }
                  dialog.show()
              }

            UsageEvent
              .create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
              .also { usage ->
                  usage.set(UsageEvent.CommonEventData.type, "confirm_email")
                  usage.set(UsageEvent.CommonEventData.section_id, sectionId)
                  usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                  usage.submit()
              }
        }
    }

    /**
     * Sends the address through updateEmail and logs the tap at once, without waiting for the
     * reply. The request runs on an IO thread and is observed on main, so both consumers may touch
     * the activity's views. The terminal subscriber does nothing, which means results are handled
     * only by the doOnNext and doOnError side effects.
     */
    private fun sendConfirmEmail(emailAddress: String, activity: FlipboardActivity, sectionId: String?, navFrom: String) {
        val updateObservable = FlipboardManager.instance.configProvider.apiService.updateEmail(emailAddress)
        StringUtils.observeOnMain(StringUtils.subscribeOnIo(updateObservable))
          .doOnNext(ConfirmEmailConsumer(activity, emailAddress))
          .doOnError(ConfirmEmailErrorConsumer(activity))
          .subscribe(EmptyConsumer())

        UsageEvent
          .create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
          .also { usage ->
              usage.set(UsageEvent.CommonEventData.method, "tap_send")
              usage.set(UsageEvent.CommonEventData.type, "confirm_email")
              usage.set(UsageEvent.CommonEventData.section_id, sectionId)
              usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
              usage.submit()
          }
    }

    /**
     * Only logs the tap; it changes no stored state and sends nothing to the server.
     */
    private fun onEmailNotNow(sectionId: String?, navFrom: String) {
        UsageEvent
          .create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
          .also { usage ->
              usage.set(UsageEvent.CommonEventData.method, "tap_not_now")
              usage.set(UsageEvent.CommonEventData.type, "confirm_email")
              usage.set(UsageEvent.CommonEventData.section_id, sectionId)
              usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
              usage.submit()
          }
    }

    /**
     * Positive opens the support chat and then closes the dialog, while negative only closes it.
     */
    private class ContactSupportDialogCallback(private val activity: FlipboardActivity): ActionDialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            HelpshiftSupport.openChat(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Runs on main for each item the update emits and shows a follow-up prompt telling the user to
     * check the given address. The result's content is not inspected, so any emitted item leads to
     * the prompt.
     */
    private class ConfirmEmailConsumer(private val activity: FlipboardActivity,
                                       private val emailAddress: String): Consumer<FlapObjectResult<String?>> {

        /**
         * Keeps the dialog it is attached to so it can start the mail app through that fragment.
         */
        private class ConfirmEmailPromptCallback(private val builder: ActionDialog): ActionDialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                UsageEvent
                  .create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                  .also { usage ->
                      usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                      usage.set(UsageEvent.CommonEventData.method, "open_mail")
                      usage.submit()
                  }

                // makeMainSelectorActivity builds a launcher intent whose selector matches apps in
                // the email category, so an email app opens at its main screen rather than a
                // compose screen.
                val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                // Starts the email app in its own task, apart from this app's back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                builder.startActivity(intent)
            }

            /**
             * A cancelled prompt is logged with method not_now, the same label the Not now wording
             * suggests.
             */
            override fun onCancel(dialog: DialogFragment) {
                UsageEvent
                  .create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                  .also { usage ->
                      usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                      usage.set(UsageEvent.CommonEventData.method, "not_now")
                      usage.submit()
                  }
            }
        }

        /**
         * Shows the prompt first and then logs an enter event, so every follow-up prompt shown
         * produces exactly one enter event.
         */
        private fun onConfirmEmailResult(result: FlapObjectResult<String?>) {
            ActionDialog()
              .also { dialog ->
                  dialog.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
                  dialog.setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, emailAddress))
                  dialog.setPositiveButton(R.string.verify_email_check_email_button)
                  dialog.setNegativeButton(R.string.not_now_button)
                  dialog.setCallback(ConfirmEmailPromptCallback(dialog))
                  dialog.showInActivity(activity, "confirm_success_dialog")
              }

            UsageEvent
              .create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
              .also { usage ->
                  usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                  usage.submit()
              }
        }

        override fun accept(value: FlapObjectResult<String?>) {
            onConfirmEmailResult(value)
        }
    }

    /**
     * Ignores the throwable's type and message and shows one fixed error for any failure of the
     * email update.
     */
    private class ConfirmEmailErrorConsumer(private val activity: FlipboardActivity): Consumer<Throwable> {
        private fun onConfirmEmailError(t: Throwable) {
            ViewUtils.showError(activity, R.string.something_wrong_error_message)
        }

        override fun accept(value: Throwable) {
            onConfirmEmailError(value)
        }
    }

    /**
     * Walks a chain of guards and stops at the first one that applies. Only when all of them pass
     * and the user counts as happy does it set a pending flag on HappyUserTracker. Nothing at all
     * happens when the config has no rating URL.
     */
    fun showRateAppPrompt() {
        val launchCount = FlipboardManager.instance.launchCount
        val configSetting = ConfigLoader.getConfig()
        val now = System.currentTimeMillis()
        val sharedPrefs = FlipboardManager.instance.prefs
        // A stored value of 0 means no baseline has been recorded yet, which the branch below
        // checks for.
        val lastShownTime = sharedPrefs.getLong("rate_time", 0L)
        val userIsHapppy = HappyUserTracker.isHappyUser()
        val rateAppURL = configSetting.appRatingURL

        if (rateAppURL != null) {
            val state = sharedPrefs.getString("rate_state", null)
            val launchCountForLastShownTime = sharedPrefs.getInt("rate_launch", 0)
            // A final answer of yes or no stops every later check, while later falls through to
            // the time checks.
            if (state != null && (state == "no" || state == "yes")) {
                return
            } else if (FlipboardManager.instance.user.rateMeReply != null) {
                return
            } else if (hasReachedRateLimit(sharedPrefs)) {
                return
            } else if (lastShownTime == 0L) {
                // Record the starting launch count and time
                val editor = sharedPrefs.edit()
                // This first call only records the baseline and returns. A later call can pass
                // only after both the minimum time and the minimum launches have gone by from this
                // point.
                editor.putInt("rate_launch", launchCount)
                editor.putLong("rate_time", now)
                editor.apply()
                return
            } else if (state != null && state == "later" && now < lastShownTime + DateFormatter.toMillis(configSetting.minTimeToDisplayRateMeAfterRateLater)) {
                return  // Too soon after the user chose "later"
            } else if (now < lastShownTime + DateFormatter.toMillis(configSetting.minTimeToDisplayRateMe)) {
                return  // Not enough time has passed since the recorded time
            } else if (launchCount < launchCountForLastShownTime + configSetting.minLaunchesToDisplayRateMe) {
                return  // Not enough app launches have occurred since the recorded launch count
            } else if (userIsHapppy) {
                // Reached only when every guard has passed; if the user is not happy, the call
                // ends without writing anything.
                HappyUserTracker.setCrashReportPending(true)
            }
        }
    }

    fun hasReachedRateLimit(sharedPrefs: SharedPreferences): Boolean {
        // Reads the config on each call, so a config change moves the limit without touching the
        // stored count.
        val maxTimesToShowRateDrawer = ConfigLoader.getConfig().maxTimesToDisplayRateMe
        val numberOfTimesFeedbackDrawerShown = sharedPrefs.getInt("rate_me_shown_count", 0)
        // The comparison is >=, so a max of 3 blocks once the shown count reaches 3, and a max of
        // 0 blocks from the start. SectionPaginator counts each rate-me page it shows.
        return numberOfTimesFeedbackDrawerShown >= maxTimesToShowRateDrawer
    }

    /**
     * Forwards every argument unchanged to showReloginDialog.
     */
    fun show(activity: FlipboardActivity, service: String?, entrySectionId: String?, message: String?, isInHomeCarousel: Boolean) = showReloginDialog(activity, service, entrySectionId, message, isInHomeCarousel)

    /**
     * Shows at most one relogin dialog at a time, using the manager's refreshing flag as a lock.
     * The flag is set here just before the dialog shows and cleared by the callback on a login
     * result, on Cancel, and on cancellation. If the activity is not visible, nothing is shown and
     * the flag stays clear, so a later call can try again.
     */
    fun showReloginDialog(
      activity: FlipboardActivity, service: String?, entrySectionId: String? = null,
      message: String? = null, isInHomeCarousel: Boolean = false
    ) {
        val manager = FlipboardManager.instance
        val log = manager.logger
        if (log.isEnabled) {
            log.d("relogin $service, isReloggingIn=${manager.refreshing}")
        }

        if (service == null || manager.refreshing) {
            // Nothing to do without a service or while a relogin is already in progress.
            return
        }

        // Looked up before the visibility check, so the config service is fetched or created even
        // when no dialog is shown.
        val configService = manager.getOrCreateConfigService(service)

        if (activity.isActivityVisible) {
            // The flag is set before the dialog is shown, so a second call arriving in between
            // already returns early.
            manager.setRefreshing(true)

            ActionDialog()
              .also { dialog ->
                  dialog.setCancelable(false)
                  dialog.setCanceledOnTouchOutside(false)
                  // A message from the caller wins; otherwise the session-expired text is filled
                  // with the service's display name.
                  dialog.setMessage(message ?: StringFormatter.format(
                    manager.applicationContext.getString(R.string.session_expired_message_format),
                    configService.getName()))
                  dialog.setNegativeButton(R.string.cancel_button)
                  dialog.setPositiveButton(R.string.ok_button)
                  dialog.setCallback(ReloginDialogCallback(manager, isInHomeCarousel, activity, service, entrySectionId))
                  dialog.show(activity.supportFragmentManager, "relogin")
              }
        }
    }

    /**
     * Carries everything the buttons and the later login result need, because the result comes
     * back after this dialog call has returned.
     */
    private class ReloginDialogCallback(
      private val manager: FlipboardManager,
      private val isInHomeCarousel: Boolean,
      private val activity: FlipboardActivity,
      private val service: String,
      private val entrySectionId: String?) : ActionDialogCallback() {

        /**
         * Captures the service's account before login so handleReloginResult can compare it with
         * the account afterward. The dialog stays open and the flag stays set until the login
         * screen returns on request code 200.
         */
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val userSession = manager.user
            val oldAccount = userSession.findAccountByService(service)
            launchServiceLogin(activity, service, "usageSocialLoginOriginRelogin", entrySectionId, 200,
              object: FlipboardActivity.ActivityResultListener {
                  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                      handleReloginResult(manager, dialog, userSession, service, oldAccount, isInHomeCarousel, activity,
                        requestCode, resultCode, data)
                  }
              })
        }

        /**
         * Clears the flag so a later relogin can start, then closes the host activity unless
         * isInHomeCarousel is set.
         */
        override fun onNegative(dialog: DialogFragment) {
            super.onNegative(dialog)
            manager.setRefreshing(false)
            dialog.dismiss()
            if (!isInHomeCarousel) {
                activity.finish()
            }
        }

        /**
         * Same cleanup as the negative button, so every way out of the dialog releases the flag.
         */
        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            manager.setRefreshing(false)
            dialog.dismiss()
            if (!isInHomeCarousel) {
                activity.finish()
            }
        }

        companion object {
            /**
             * Clears the flag and closes the dialog first, whatever the result. On RESULT_OK it
             * compares account keys: old key A with new key B removes the service's sections. A
             * matching key, or a null on either side, updates sections for the new account. On any
             * other result, the activity is closed unless it is in the home carousel.
             */
            fun handleReloginResult(
              manager: FlipboardManager,
              dialog: DialogFragment,
              userSession: UserData,
              service: String,
              oldAccount: Account?,
              isInHomeCarousel: Boolean,
              activity: FlipboardActivity,
              requestCode: Int,
              resultCode: Int,
              data: Intent?
            ) {
                manager.setRefreshing(false)
                dialog.dismiss()
                if (resultCode == Activity.RESULT_OK) {
                    val newAccount = userSession.findAccountByService(service)
                    val log = manager.logger

                    if (log.isEnabled) {
                        log.i("relogin succeeded: old=$oldAccount, new=$newAccount")
                    }

                    if (oldAccount != null && newAccount != null && oldAccount.accountKey != newAccount.accountKey) {
                        // A different account was signed in for this service.
                        userSession.forEachSectionInServiceRemoval(service)
                    } else {
                        // Also taken when there was no old account; newAccount is passed as found
                        // and may be null.
                        userSession.updateSectionsForAccount(newAccount)
                    }

                    // Finish all open SectionActivity instances.
                    FlipboardActivity.forEachOfType(SectionActivity::class.java) { it.finish() }
                } else {
                    // The relogin failed.
                    if (!isInHomeCarousel) {
                        // Follows the same carousel rule as the dialog's buttons, so a failed
                        // login leaves the activity open only inside the home carousel.
                        activity.finish()
                    }

                    val log = manager.logger
                    if (log.isEnabled) {
                        log.i("relogin failed: $service")
                    }
                }
            }
        }
    }

    /**
     * Only the title depends on forReason; the message and both buttons are the same for comment
     * and post.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val builder = ActionDialog()
        builder.setTitle(if (forReason == "comment") R.string.public_profile_to_comment_title else R.string.public_profile_to_post_title)
        builder.setMessage(R.string.public_profile_to_comment_message)
        builder.setPositiveButton(R.string.public_profile_to_comment_make_public)
        builder.setNegativeButton(R.string.not_now_button)
        builder.setCallback(EditProfileDialogCallback(builder))
        builder.showInActivity(activity, "make_profile_public")
    }

    /**
     * Starts the profile editor from the dialog fragment's own context and then closes the dialog.
     */
    private class EditProfileDialogCallback(private val builder: ActionDialog): ActionDialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            val intent = Intent(builder.context, EditProfileActivity::class.java)
            builder.startActivity(intent)
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Java-callable entry point that starts the login with no entry section and no result
     * listener.
     */
    @JvmStatic
    fun startServiceLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String) {
        launchServiceLogin(flipboardActivity, serviceId, navFrom)
    }

    /**
     * Two service IDs go to a generic fragment host with a fixed title and screen number. Every
     * other ID opens the standard login screen, with the service and origin passed as extras. Only
     * the standard screen receives entrySectionId, and only the pixelfed route adds the service
     * ID. JvmOverloads gives Java callers one overload for each omitted trailing argument.
     */
    @JvmOverloads
    @JvmStatic
    fun launchServiceLogin(
      flipboardActivity: FlipboardActivity,
      serviceId: String,
      navFrom: String,
      entrySectionId: String? = null,
      requestCode: Int? = null,
      onActivityResult: FlipboardActivity.ActivityResultListener? = null) {
        val intent: Intent =
          if (serviceId == "mastodon") {
              GenericFragmentActivity.createIntent(flipboardActivity, "Mastodon (beta)", 28, navFrom)
          } else if (serviceId == "pixelfed") {
              GenericFragmentActivity.createIntent(flipboardActivity, "Pixelfed (beta)", 29, navFrom).also { intent ->
                  intent.putExtra("extra_service_id", serviceId)
              }
          } else {
              Intent(flipboardActivity, ServiceLoginActivity::class.java)
                .also { intent ->
                    intent.putExtra("service", serviceId)
                    intent.putExtra("extra_usage_login_opened_from", navFrom)
                    // Pass along the ID of the section that prompted the login.
                    if (entrySectionId != null) {
                        intent.putExtra("extra_entry_section_id", entrySectionId)
                    }
                }
          }
        // The listener is registered only when both values are given; if either is null, the
        // screen starts with no result callback.
        if (requestCode != null && onActivityResult != null) {
            flipboardActivity.startActivityForResultWithListener(intent, requestCode, onActivityResult)
        } else {
            flipboardActivity.startActivity(intent)
        }
    }

    /**
     * Returns without calling any callback when the value already matches, so callers must not
     * wait for onUpdateEnd or onUpdateCancel then. On OK it calls onUpdateBegin and sends the
     * update. A failure calls onUpdateCancel, and onUpdateEnd runs whenever the stream terminates,
     * so it also follows a failure. Cancel, back and outside touch each call onUpdateCancel.
     */
    fun confirmAccountPrivacy(
        context: Context,
        newIsPrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        val user = FlipboardManager.instance.user
        if (user.privateProfile == newIsPrivate) {
            // no change was needed
            return
        }

        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitleText(if (newIsPrivate) R.string.private_account_confirm_alert_title else R.string.public_account_confirm_alert_title)
        builder.setMessage(if (newIsPrivate) R.string.private_account_confirm_alert_message else R.string.public_account_confirm_alert_message)
        // Going private gets its own confirm label, while going public uses the plain OK label.
        builder.setPositiveButton(if (newIsPrivate) R.string.private_account_confirm_button else R.string.ok_button) { _, _ ->
            onUpdateBegin()
            val dataSource = FlipboardManager.instance.configProvider.apiService
            val updateObservable = dataSource.updatePrivateProfile(newIsPrivate)
            StringUtils.observeOnMain(StringUtils.subscribeOnIo(updateObservable))
                .doOnNext(ProfilePrivacyConsumer)
                .doOnError(PrivacyErrorConsumer(onUpdateCancel, context))
                .doFinally {
                    onUpdateEnd()
                }
                .subscribe(EmptyConsumer())
        }
        builder.setNegativeButton(R.string.cancel_button) { _, _ -> onUpdateCancel() }
        builder.setOnCancelListener { onUpdateCancel() }
        builder.show()
    }

    /**
     * Follows the same begin, end and cancel pattern as confirmAccountPrivacy, with an extra
     * neutral button. That button opens a help publication and then counts as a cancel.
     */
    fun confirmActivityPubFederation(
        context: Context,
        newActivityPubFederationEnabled: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        val user = FlipboardManager.instance.user
        if (user.activityPubEnabled == newActivityPubFederationEnabled) {
            // no change was needed
            return
        }

        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitleText(if (newActivityPubFederationEnabled) R.string.activity_pub_federation_confirm_enable_title else R.string.activity_pub_federation_confirm_disable_title)
        builder.setMessage(if (newActivityPubFederationEnabled) R.string.activity_pub_federation_confirm_enable_message else R.string.activity_pub_federation_confirm_disable_message)
        builder.setPositiveButton(R.string.ok_button) { _, _ ->
            onUpdateBegin()
            val dataSource = FlipboardManager.instance.configProvider.apiService
            val updateObservable = dataSource.updateApEnabled(newActivityPubFederationEnabled)
            StringUtils.observeOnMain(StringUtils.subscribeOnIo(updateObservable))
                .doOnNext(ActivityPubFederationConsumer)
                .doOnError(FederationErrorConsumer(onUpdateCancel, context))
                .doFinally {
                    onUpdateEnd()
                }
                .subscribe(EmptyConsumer())
        }
        builder.setNegativeButton(R.string.cancel_button) { _, _ -> onUpdateCancel() }
        builder.setNeutralButton(R.string.profile_view_get_started_button_title) { _, _ ->
            (context as? Activity)?.let {
                HelpshiftSupport.openPublication(it, "1619")
            }
            onUpdateCancel()
        }
        builder.setOnCancelListener { onUpdateCancel() }
        builder.show()
    }
}

/**
 * Throwing inside doOnNext turns an unsuccessful reply into a stream error.
 * FederationErrorConsumer then runs, and the stored flag is left unchanged.
 */
private object ActivityPubFederationConsumer : Consumer<UserInfo> {
    @Throws(IOException::class)
    override fun accept(userInfo: UserInfo) {
        if (!userInfo.success) {
            throw IOException("Error occurred during updateActivityPubFederation")
        }

        with(FlipboardManager.instance.user) {
            // Stores the server's returned value rather than the requested one, so the user object
            // mirrors what the server reports.
            activityPubEnabled = userInfo.apEnabled
        }
    }
}

/**
 * Like the federation consumer, a reply without success becomes a stream error and leaves
 * privateProfile untouched.
 */
private object ProfilePrivacyConsumer : Consumer<UserInfo> {
    @Throws(IOException::class)
    override fun accept(userInfo: UserInfo) {
        if (!userInfo.success) {
            throw IOException("Error occurred during updateAccountProfile")
        }

        with(FlipboardManager.instance.user) {
            privateProfile = userInfo.privateProfile
        }

        // Runs only after a successful update, once the new privacy value is stored.
        FlipboardManager.instance.user.fetchMagazines()
    }
}

/**
 * Calls onUpdateCancel before showing the generic message; the throwable's details are not used.
 */
private class FederationErrorConsumer(
    private val onUpdateCancel: () -> Unit,
    private val context: Context,
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onUpdateCancel()
        ViewUtils.showError(context, R.string.generic_social_error_message_generic)
    }
}

/**
 * Same handling as FederationErrorConsumer, used for the privacy update.
 */
private class PrivacyErrorConsumer(
    private val onUpdateCancel: () -> Unit,
    private val context: Context,
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onUpdateCancel()
        ViewUtils.showError(context, R.string.generic_social_error_message_generic)
    }
}
