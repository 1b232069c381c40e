package auth

import account.AccountUpdate
import android.app.Activity
import ads2.FirstLaunchManager
import ads2.SignInManager
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonUtils
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.AsyncSubject
import reactive.EventBus

/**
 * State of the first launch and the account: how the app was reached (kept until the
 * first-launch event is sent), the topics picked, the flip.it link from the Play Store install
 * referrer, and the bus that tells of account logins and creations.
 */
object AuthManager {

    /** How the launch that leads to the first-launch event came about; cleared once sent. */
    var launchMethod: String? = null
    var launchSectionId: String? = null
    var launchReferUrl: String? = null
    var launchUrl: String? = null

    /**
     * The long form of the flip.it link the install came through. It gets at most one value and
     * then completes (or fails), and hands that value to whoever subscribes later on.
     */
    @JvmField
    val flipItRedirect: AsyncSubject<LengthenURLResponse> = AsyncSubject.create()

    /** The install referral for the first-launch cover, as [flipItRedirect] delivers it. */
    val referralResponses: Observable<LengthenURLResponse>
        get() = flipItRedirect.hide()

    private val accountBus = EventBus<AccountUpdate>()

    /** The topics picked during the first launch. */
    private var topics: List<TopicInfo> = emptyList()

    fun get(): AuthManager = this

    /**
     * Before the first launch is done, keeps how the app was reached from outside (the screen's
     * nav-from and link) for the first-launch event; the first screen to tell wins.
     */
    fun onActivityCreated(activity: Activity) {
        if (!FlipboardManager.instance.isFirstLaunch || launchMethod != null) return
        launchMethod = activity.intent.getStringExtra("flipboard_nav_from")
        launchUrl = activity.intent.dataString ?: activity.intent.getStringExtra("detail_open_url")
    }

    fun onResumed(activity: Activity) = onActivityCreated(activity)

    /** The bus that account logins and creations are posted on. */
    fun events(): EventBus<AccountUpdate> = accountBus

    fun accountUpdates(): EventBus<AccountUpdate> = accountBus

    fun accountChanges(): Observable<AccountUpdate> = accountBus.events()

    /** Whether a user state is loaded, so the first launch can go straight on to login. */
    fun isLoggedIn(): Boolean = FlipboardManager.instance.user.isLoggedIn

    /** Whether the account still waits for its details (name, avatar) after login. */
    fun isDetailsPending(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)

    fun completeFirstLaunch() = FlipboardManager.instance.markFirstLaunchDone()

    /** Stores when the privacy policy updated prompt was last shown; zero means never. */
    fun setPrivacyPolicyPromptTime(time: Long) = FlipboardManager.instance.sharedPreferences.edit().putLong("pref_privacy_policy_prompt_time", time).apply()

    /** Records the end of the first launch (login or sign-up) for [navFrom]. */
    fun recordFirstLaunch(isLogin: Boolean, navFrom: String) = SignInManager.signOut(isLogin, navFrom)

    /** A Branch link's section and link, sent with the first-launch event. */
    fun setBranchRemoteId(remoteId: String?) {
        launchSectionId = remoteId
    }

    fun setBranchReferringLink(referringLink: String?) {
        launchReferUrl = referringLink
    }

    fun getTopics(): List<TopicInfo> = topics

    /** The topics the first launch subscribes the user to, in the order given. */
    fun setTopics(topics: List<TopicInfo>) {
        this.topics = topics
        FlipboardManager.instance.firstRunSections.apply {
            clear()
            addAll(topics.map { FirstRunSection(it.remoteid, it.title) })
        }
    }

    fun setSelectedTopics(topics: List<TopicInfo>) = setTopics(topics)

    /** Builds the user's sections from the picked topics and opens the app on them. */
    fun finishFirstLaunch(activity: FlipboardActivity, navFrom: String) {
        FirstLaunchManager.startFirstLaunch(activity)
    }

    /** After the topics were changed on a later first-launch screen, the first launch goes on. */
    fun trackTopicsChanged(activity: FlipboardActivity, navFrom: String) = finishFirstLaunch(activity, navFrom)

    /** A user who is already logged in on the topic picker goes on as after a finished first launch. */
    fun completeLogin(activity: FlipboardActivity, navFrom: String) = finishFirstLaunch(activity, navFrom)

    /** The sections a first launch adds, from the remote file firstLaunch.json; null while it has not been read. */
    fun getFirstLaunchConfig(): ConfigFirstLaunch? =
        FlipboardManager.instance.getOrCreateConfig("firstLaunch.json").readBytes()?.let { JsonUtils.fromBytes(it, ConfigFirstLaunch::class.java) }
}
