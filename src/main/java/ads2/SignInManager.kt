/*
 * Runs account sign-up, password login, magic-link login and service-token login against the
 * config provider's API service, and reports each outcome to a SignInListener or, for magic-link
 * requests, to a callback. Each request observable is wrapped by StringUtils helpers, and results
 * are handled inside doOnNext and doOnError before the chain is subscribed with an EmptyConsumer,
 * so all effects live in those operators. Successful results save server experiments, install or
 * update the UserData session, and wait for a sync or login callback before handleSignInSuccess
 * runs. Failures go through notifySignInError, which submits a usage event and then posts
 * onSignInError to the main thread. Under isBoxer, sign-up and token flows first push pending
 * local user state through upsyncStateBeforeLogin.
 */
package ads2

import android.os.Bundle

import androidx.core.content.edit

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

import auth.AuthManager

import flipboard.abtest.ExperimentManager
import flipboard.core.R
import flipboard.io.DataLoader
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserData
import flipboard.toolbox.usage.UsageEvent

import observers.EmptyConsumer

import text.StringUtils

import io.reactivex.rxjava3.core.Observable

object SignInManager {

    /**
     * Constants are lowercase because their name is sent as the Firebase "method" parameter, so
     * SignInMethod.google is logged as "google".
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * Both callbacks are posted through runFunctionOnMainThread, and onSignInError receives a
     * credential only after a password login fails with errorcode 1102 or 1107.
     */
    interface SignInListener {
        fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?)

        fun onSignInError(errorMessage: String?, authFailedUserCredential: UserCredential?)
    }

    /**
     * Carries what the user entered plus Smart Lock flags; fullName and idToken are private and
     * only stored, while the shown callers set isFromSmartLock to whether a Smart Lock token
     * exists and pass false for isSavedCredential.
     */
    class UserCredential {

        val email: String
        private val fullName: String?
        val password: String
        private val idToken: String?
        val isFromSmartLock: Boolean

        /**
         * The current credential is from Smart Lock - saved by user.
         */
        val isSavedCredential: Boolean

        constructor(email: String, fullName: String?, password: String, idToken: String?,
                    isFromSmartLock: Boolean, isSavedCredential: Boolean) {
            this.email = email
            this.fullName = fullName
            this.password = password
            this.idToken = idToken
            this.isFromSmartLock = isFromSmartLock
            this.isSavedCredential = isSavedCredential
        }
    }

    /**
     * Submits a single "activated" usage event, then sets the onboarding state, logs a Firebase
     * "activated" event whose source is navFrom, and tracks one Adjust event.
     */
    @JvmStatic
    fun trackFirstLaunch(navFrom: String) {
        // The category is branch_firstlaunch when isBranchEnabled, otherwise firstlaunch.
        var category = UsageEvent.EventCategory.firstlaunch
        if (FlipboardManager.instance.isBranchEnabled) {
            category = UsageEvent.EventCategory.branch_firstlaunch
        }
        UsageEvent.create(UsageEvent.EventAction.activated, category)
            .set(UsageEvent.CommonEventData.nav_from, navFrom).let { event ->
                AuthManager.launchMethod?.let {
                    event.set(UsageEvent.CommonEventData.method, it)
                    AuthManager.launchMethod = null
                }
                AuthManager.launchSectionId?.let {
                    event.set(UsageEvent.CommonEventData.section_id, it)
                    AuthManager.launchSectionId = null
                }
                AuthManager.launchReferUrl?.let {
                    event.set(UsageEvent.CommonEventData.refer_url, it)
                    AuthManager.launchReferUrl = null
                }
                AuthManager.launchUrl?.let {
                    event.set(UsageEvent.CommonEventData.url, it)
                    AuthManager.launchUrl = null
                }

                // Unlike the launch values above, the attribution fields are set on every call and
                // are not cleared afterwards.
                with(AnalyticsIdentity) {
                    event.set(UsageEvent.CommonEventData.tracker_token, trackerToken)
                    event.set(UsageEvent.CommonEventData.ad_campaign, adCampaign)
                    event.set(UsageEvent.CommonEventData.ad_group, adGroup)
                }
            }.submit()
        // signOut assigns this same value on its non-Boxer sign-up path.
        OnboardingState.state = 3

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", bundle)

        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    fun isLoggedIn(): Boolean = FlipboardManager.instance.user.isLoggedIn

    /**
     * Returns createObservable unchanged unless isBoxer; in that case the account request is
     * flatMapped after the state put, so the server receives local state before the account call
     * runs.
     */
    private fun upsyncStateBeforeLogin(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        return if (FlipboardManager.instance.isBoxer) {

            // Set syncEnabled field to true on local User State.
            val user = FlipboardManager.instance.user
            user.applyStateChange {
                user.syncEnabled = true
                true
            }

            // The pending state is cleared once the put succeeds. A failed put is only logged as
            // non-fatal, and createObservable still runs.
            val pendingUserState = user.pendingState
            if (pendingUserState != null) {
                // The reference check clears pendingState only if no newer pending state replaced
                // it while the put was running.
                user.putUserState(pendingUserState)
                    .doOnNext { if (user.pendingState === pendingUserState) user.pendingState = null }
                    .doOnError { logNonFatal(RuntimeException("Error upsyncing state before creating an account", it)) }
                    .map { true }
                    .onErrorReturnItem(false)
                    .flatMap { createObservable }
            } else {
                createObservable
            }
        } else {
            createObservable
        }
    }

    /**
     * Handle the result of a login attempt.
     */
    private fun handleLoginResult(result: UserInfo, userCredential: UserCredential?, resultListener: SignInListener) {
        // On success the new session is built, its data is filled in, and it is installed; success
        // reaches the listener only after a sync reaches a final status.
        if (result.success) {
            ExperimentManager.saveServerExperiments(result.experiments)
            // Uses the nested userInfo when present, otherwise reads the same fields from the
            // result itself.
            val userInfo = result.userInfo ?: result
            val manager = FlipboardManager.instance
            // The session gets its ActivityPub flags and service accounts before switchUser, so it
            // is already filled when installed.
            val session = UserData(userInfo.userid)
            session.activityPubEligible = userInfo.apEligible
            session.activityPubEnabled = userInfo.apEnabled
            session.syncAccounts(userInfo.myServices)
            // The session's magazines load from the database on the background thread; the server's list is set after that load, so it stays.
            manager.scheduleRunnable { session.setMagazines(userInfo.magazines) }

            manager.switchUser(session)
            manager.user.fetchMagazines()

            // The DataLoader result is ignored; subscribing only triggers the load.
            DataLoader.load().subscribe(EmptyConsumer())
            // A SYNC_FAILED status also reports success with isExistingUser true, and
            // markFirstLaunchDone runs before the listener is notified.
            manager.user.syncFromServer { _, status, _ ->
                if (status == UserData.SyncStatus.SYNC_FAILED || status == UserData.SyncStatus.SYNC_SUCCEEDED) {
                    manager.markFirstLaunchDone()
                    handleSignInSuccess(resultListener, SignInMethod.flipboard, true, userCredential)
                }
            }
        } else {
            // On error 1102 or 1107, show the server message when the login details carry error 3111,
            // otherwise the generic unauthorized message, and hand the credential back to the listener.
            val errorMessage: String
            // This flag only decides whether the credential is handed back; it has no effect on
            // which message is shown.
            var switchToFormLogin = false
            if (result.errorcode == 1102 || result.errorcode == 1107) {
                switchToFormLogin = true
                val loginDetails = result.loginDetails
                if (loginDetails != null && loginDetails.error == 3111) {
                    errorMessage = result.errormessage
                } else {
                    errorMessage = FlipboardManager.instance.context.getString(R.string.generic_unauthorized_err_msg)
                }
            } else {
                errorMessage = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
            }

            // For example, errorcode 1107 with loginDetails.error 3111 shows the server's
            // errormessage, sends errorType "1107" and returns the credential, while errorcode 500
            // shows please_try_again_later with a null credential.
            notifySignInError(resultListener, SignInMethod.flipboard, errorMessage, result.errorcode.toString(), true, if (switchToFormLogin) userCredential else null)
        }
    }


    /**
     * Sets the app up for the account just signed into: the first launch counts as done, and a
     * newly created account is counted as activated from [navFrom].
     */
    @JvmStatic
    fun setupAccount(isExistingUser: Boolean, navFrom: String) {
        FlipboardManager.instance.markFirstLaunchDone()
        if (!isExistingUser) {
            trackFirstLaunch(navFrom)
        }
    }

    @JvmStatic
    fun hasPendingAccount(): Boolean {
        // A missing preference counts as false, so the result then depends only on
        // needsFlipboardAccount.
        val manager = FlipboardManager.instance
        return manager.user.needsFlipboardAccount() || manager.prefs.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Notify the listener of a failed sign-in or sign-up attempt.
     *
     * @param errorMessage optional error message
     */
    private fun notifySignInError(resultListener: SignInListener, signInMethod: SignInMethod,
                                  errorMessage: String?, errorType: String?, userIntentWasLogin: Boolean, authFailedUserCredential: UserCredential? = null) {
        // Log error
        trackSignInError(errorType, signInMethod, userIntentWasLogin)

        // Notify listener
        FlipboardManager.instance.runFunctionOnMainThread {
            // The usage event above is submitted on the calling thread, and only this listener
            // call is moved to the main thread.
            resultListener.onSignInError(errorMessage, authFailedUserCredential)
        }
    }

    /**
     * Notify the listener of a successful sign-in or sign-up attempt.
     *
     * @param isExistingUser True of the user is logging in. False, if the user is signing up.
     */
    private fun handleSignInSuccess(
        resultListener: SignInListener,
        signInMethod: SignInMethod, isExistingUser: Boolean,
        userCredential: UserCredential?
    ) {
        // Log successful event
        val event = if (isExistingUser) {
            "logged_in"
        } else {
            "created_account"
        }
        // The Firebase event is "logged_in" or "created_account" depending on isExistingUser, with
        // the method's enum name as a parameter.
        val bundle = Bundle()
        bundle.putString("method", signInMethod.name)
        // The token flows and magic-link login pass a null credential, so no Smart Lock parameter
        // is added for them.
        if (userCredential != null && userCredential.isFromSmartLock) {
            bundle.putString("smart_lock_usage_type",
                    if (userCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(event, bundle)

        // Notify listener
        FlipboardManager.instance.runFunctionOnMainThread {
            resultListener.onSignInSuccess(signInMethod, isExistingUser, userCredential)
        }
    }

    /**
     * Reports isExistingUser from result.hasToc rather than a fixed false, so a sign-up whose
     * result has a TOC is logged as "logged_in".
     */
    fun signUp(
        usernameOrEmail: String, password: String, fullName: String?,
        smartLockIdToken: String?, resultListener: SignInListener
    ) {
        // The service sent to connect is "briefing_plus" under isBoxer and "flipboard" otherwise.
        val service = if (FlipboardManager.instance.isBoxer) {
            "briefing_plus"
        } else {
            "flipboard"
        }

        var observable: Observable<UserInfo> =
                FlipboardManager.instance.configProvider.apiService.connect(usernameOrEmail, fullName, password, null, service, smartLockIdToken)
        // A thrown error reaches the doOnError below and is reported with null message and type; a
        // failed upsync is absorbed in upsyncStateBeforeLogin.
        observable = StringUtils.subscribeOnIo(upsyncStateBeforeLogin(observable))
            .doOnNext { result ->
                if (result.success) {
                    ExperimentManager.saveServerExperiments(result.experiments)
                    val userInfo = result.userInfo ?: result
                    val newUserId = userInfo.userid
                    // If the returned id already matches the current user, accounts and magazines
                    // are applied at once and success is reported without waiting for a sync.
                    if (newUserId != FlipboardManager.instance.user.uid) {
                        val session = UserData(newUserId)
                        // The new user is the current one before its sync asks for its state: the request names the
                        // current user. Success is reported only once that sync reaches a failed or succeeded status.
                        FlipboardManager.instance.switchUser(session)
                        session.syncFromServer { _, status, _ ->
                            if (status == UserData.SyncStatus.SYNC_FAILED || status == UserData.SyncStatus.SYNC_SUCCEEDED) {
                                val manager = FlipboardManager.instance
                                manager.user.syncAccounts(userInfo.myServices)
                                manager.user.setMagazines(userInfo.magazines)
                                // Accounts and magazines are applied to manager.user only after
                                // the sync ends, and the credential is rebuilt here because signUp
                                // receives loose fields.
                                handleSignInSuccess(resultListener, SignInMethod.flipboard, result.hasToc, UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                            }
                        }
                    } else {
                        val manager = FlipboardManager.instance
                        manager.user.syncAccounts(userInfo.myServices)
                        manager.user.setMagazines(userInfo.magazines)
                        handleSignInSuccess(resultListener, SignInMethod.flipboard, result.hasToc, UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                    }
                } else {
                    // Server-side failures use errorType null and nav_from "signup", and no
                    // credential is returned.
                    notifySignInError(resultListener, SignInMethod.flipboard, result.errormessage, null, false)
                }
            }
            .doOnError { notifySignInError(resultListener, SignInMethod.flipboard, null, null, false) }

        // Here, as in signInWithToken, the upsync wraps the observable before the result
        // handlers are attached.

        observable.subscribe(EmptyConsumer())
    }

    /**
     * Maps the service first, so an unsupported id such as "google" instead of "googleplus" throws
     * IllegalArgumentException before the token is checked and before any listener call.
     */
    fun signInWithToken(serviceIdentifier: String, token: String, tokenType: String?, apiServerUrl: String?,
                        loginOnly: Boolean, resultListener: SignInListener) {
        val signInMethod = toSignInMethod(serviceIdentifier)

        // A token that is empty or only whitespace is reported as "empty_token" with no network
        // call.
        if (token.isBlank()) {
            notifySignInError(resultListener, signInMethod, null, "empty_token", loginOnly)
        } else {
            var result: Observable<UserInfo>? = null
            // loginOnly picks the login or sign-up endpoint, is passed to error tracking as
            // userIntentWasLogin, and decides whether first launch is marked done.
            if (loginOnly) {
                result = FlipboardManager.instance.configProvider.apiService.loginWithServiceToken(serviceIdentifier, token, tokenType, apiServerUrl)
            } else {
                result = FlipboardManager.instance.configProvider.apiService.signUpWithServiceToken(serviceIdentifier, token, tokenType, apiServerUrl)
            }

            result = upsyncStateBeforeLogin(result)

            result = StringUtils.subscribeOnIo(result)
                .doOnNext { result1 ->
                    if (result1 != null) {
                        if (result1.success) {
                            ExperimentManager.saveServerExperiments(result1.experiments)
                            // Success is reported once onUserLoggedIn calls back, whatever values
                            // it passes; the credential is always null here.
                            FlipboardManager.instance.onUserLoggedIn(result1) { _, _, _ ->
                                if (loginOnly) {
                                    FlipboardManager.instance.markFirstLaunchDone()
                                }
                                handleSignInSuccess(resultListener, signInMethod, result1.hasToc, null)
                            }
                        } else {
                            notifySignInError(resultListener, signInMethod, result1.errormessage, result1.errorcode.toString(), loginOnly)
                        }
                    } else {
                        notifySignInError(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", loginOnly)
                    }
                }
                .doOnError { notifySignInError(resultListener, signInMethod, it.message, it.message, loginOnly) }
            // For thrown errors, the exception message is used as both the shown message and the
            // usage errorType.
            result.subscribe(EmptyConsumer())
        }
    }

    fun signIn(usernameOrEmail: String, password: String, smartLockIdToken: String?,
               forgetCurrentAccount: Boolean, resultListener: SignInListener) {
        // Password logins carry no full name, and isSavedCredential is false.
        val userCredential = UserCredential(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        signInWithCredential(userCredential, forgetCurrentAccount, resultListener)
    }

    /**
     * A true forgetCurrentAccount is sent as true and false is sent as null. Because the
     * credential goes into handleLoginResult, 1102 and 1107 failures hand it back to the listener.
     */
    fun signInWithCredential(userCredential: UserCredential, forgetCurrentAccount: Boolean, resultListener: SignInListener) {
        StringUtils.subscribeOnIo(FlipboardManager.instance.configProvider.apiService
            .login(userCredential.email, userCredential.password, if (forgetCurrentAccount) true else null))
            .doOnNext { result -> handleLoginResult(result, userCredential, resultListener) }
            .doOnError {
                // Thrown errors show the offline message when networkManager reports no
                // connection, otherwise please_try_again_later, both with errorType null.
                notifySignInError(
                    resultListener, SignInMethod.flipboard,
                    if (!FlipboardManager.instance.networkManager.isConnected()) FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                    else FlipboardManager.instance.context.getString(R.string.please_try_again_later),
                    null, true)
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * The same handling as signInWithCredential, but with a null credential, so the listener never
     * receives a credential from this path.
     */
    fun signInWithMagicLink(email: String, token: String, resultListener: SignInListener) {
        StringUtils.subscribeOnIo(FlipboardManager.instance.configProvider.apiService.loginWithMagicLink(email, token))
            .doOnNext { result -> handleLoginResult(result, null, resultListener) }
            .doOnError {
                notifySignInError(
                    resultListener, SignInMethod.flipboard,
                    if (!FlipboardManager.instance.networkManager.isConnected()) FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                    else FlipboardManager.instance.context.getString(R.string.please_try_again_later),
                    null, true)
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * No identifier maps to SignInMethod.flipboard, and "googleplus" is the only one whose name
     * differs from its constant.
     */
    fun toSignInMethod(serviceIdentifier: String): SignInMethod {
        when (serviceIdentifier) {
            "facebook" -> return SignInMethod.facebook
            "twitter" -> return SignInMethod.twitter
            "googleplus" -> return SignInMethod.google
            "samsung" -> return SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Reports through onRequestFinish with null on success and a message otherwise; every server
     * errorcode yields please_try_again_later, and unlike the other flows no usage event is
     * submitted.
     */
    fun requestMagicLink2(email: String, onRequestFinish: (errorMessage: String?) -> Unit) {
        StringUtils.observeOnMain(StringUtils.subscribeOnIo(FlipboardManager.instance.configProvider.apiService.requestMagicLink(email)))
            .doOnNext { response ->
                if (response.success) {
                    onRequestFinish(null)
                } else {
                    onRequestFinish(when (response.errorcode) {
                        1102, 1107 -> FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                        else -> FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                    })
                }
            }.doOnError { _ ->
                onRequestFinish(
                    if (!FlipboardManager.instance.networkManager.isConnected()) FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                    else FlipboardManager.instance.context.getString(R.string.please_try_again_later))
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Delegates with the same arguments to trackSignInError.
     */
    fun trackLoginError(errorType: String?, signInMethod: SignInMethod, userIntentWasLogin: Boolean) = trackSignInError(errorType, signInMethod, userIntentWasLogin)

    /**
     * Records a display_error event in the general category, with the method as target_id and
     * nav_from "signin" when userIntentWasLogin is true, otherwise "signup".
     */
    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, userIntentWasLogin: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, errorType)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(UsageEvent.CommonEventData.nav_from, if (userIntentWasLogin) "signin" else "signup")
            .submit()
    }

    /**
     * When isLogin is false, both branches leave OnboardingState.state at 3, through
     * trackFirstLaunch under isBoxer and directly otherwise, and onAccountCreated is then called.
     */
    fun signOut(isLogin: Boolean, navFrom: String) {
        if (!isLogin) {
            if (FlipboardManager.instance.isBoxer) {
                trackFirstLaunch(navFrom)
            } else {
                OnboardingState.state = 3
            }

            DatabaseCallback.onAccountCreated()
        }

        // Runs on every call: first launch is marked done, hasPendingChanges is cleared, and the
        // redirect preference is removed through the androidx edit extension, which applies rather
        // than commits by default.
        FlipboardManager.instance.run {
            markFirstLaunchDone()
            hasPendingChanges = false
            prefs.edit {
                remove("key_playstore_flipit_redirect")
            }
        }
    }
}
