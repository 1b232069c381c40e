/*
 * Shows the first-launch cover, logs enter and exit usage events, and sends the user onward when
 * the continue button is tapped. onCreate builds the view and reads the navigation extras from the
 * intent. It can wait briefly for a Play Store referral and open that instead, then starts a
 * Branch session whose callback logs the first enter event. The viewCounted flag is set in
 * onCreate and cleared in onPause, so onResume logs an enter only when the user comes back later.
 * A reminder is scheduled on destroy while the app is still on its first launch, and cancelled on
 * every resume.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.viewModels
import com.flipboard.branch.BranchProvider
import flipboard.gui.FirstLaunchCoverView
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import ads2.AdLinkOpener
import ads2.AdsLifecycle
import auth.AuthManager
import javax.inject.Inject
import app.prefs.ViewUtils
import rx.LifecycleBinder
import text.FeatureFlags
import text.StringUtils

/**
 * Activity that shows the first launch cover.
 */
class FirstLaunchCoverActivity : FirstLaunchInjectBase() {
    @Inject
    lateinit var branchProvider: BranchProvider
    private var navFrom: String? = null
    private var partnerId: String? = null

    /**
     * True from onCreate until the next onPause; while it is true, onResume skips trackEnter
     * because the Branch session callback logs the first enter.
     */
    private var viewCounted: Boolean = false
    private val viewModel: BranchViewModel by viewModels()
    /**
     * Evaluated once, on first use in trackEnter or onContinue, so later changes to the Branch
     * flag do not move events to the other category.
     */
    private val category: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchEnabled()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * Logs a successful exit from the cover, then sends a logged-in user to finish login with the
     * nav source, or an empty string when there is none, and anyone else to topic picking.
     */
    private fun onContinue() {
        UsageEvent.create(UsageEvent.EventAction.exit, category).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.success, 1)
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            submit()
        }

        if (AuthManager.isLoggedIn()) {
            AuthManager.completeLogin(this, navFrom.orEmpty())
        } else {
            TopicPickerActivity.start(this)
        }
    }

    /**
     * Reads the stored app view count, defaulting to 0, and reports it twice: in the usage enter
     * event, and as the quantity of a Firebase first_launch_cover event with navFrom as its
     * source.
     */
    private fun trackEnter() {
        val viewCount = SettingsPreferences.getSettingsPrefs()
            .getInt("app_view_count", 0)
        UsageEvent.create(UsageEvent.EventAction.enter, category).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            set(UsageEvent.CommonEventData.view_count, viewCount)
            submit()
        }
        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        val firebaseEvent = Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", viewCount)
        }
        firebaseAnalytics.logEvent("first_launch_cover", firebaseEvent)
    }

    override fun getScreenName(): String {
        return "firstlaunch_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.isTrackingEnabled = false

        val view = FirstLaunchCoverView(this)
        view.continueButton.setOnClickListener { onContinue() }
        setContentView(view)

        // count an app view each time this activity gets the matching event
        val flagEvents = FeatureFlags.events().filter { message ->
            message is FeatureFlags.Event.Item && message.activity() == this
        }.doOnNext {
            // Read, then written back plus one, so 4 becomes 5; apply() saves the value
            // asynchronously.
            val count = SettingsPreferences.getSettingsPrefs().getInt("app_view_count", 0)
            SettingsPreferences.getSettingsPrefs().edit().putInt("app_view_count", count + 1).apply()
        }

        LifecycleBinder.bind(flagEvents, this).subscribe()

        val intent = intent
        if (ViewUtils.getBooleanExtraSafe(intent, "extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.handleNotificationClick()
        }

        // Kept for every later usage event; either value is null when its extra is absent.
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Start time for the 2000 ms referral limit checked in doOnNext; elapsedRealtime is
            // monotonic, so changes to the wall clock cannot skew the check.
            val startedAt = SystemClock.elapsedRealtime()
            val referral = StringUtils.observeOnMainThread(StringUtils.subscribeInBackground(AuthManager.referralResponses))
                .doOnNext { lengthenUrlResponse ->
                    val now = SystemClock.elapsedRealtime()
                    //if it takes more than 2 seconds, just give up and drop the referral
                    if (now - startedAt > 2000L) {
                        if (Logger.main.isEnabled()) {
                            Log.i(Logger.tag(), "FirstLaunchCoverActivity handle timeout")
                        }
                        // A late referral is dropped without opening a link and the cover stays
                        // open; for example, a response 2500 ms after start is skipped.
                        return@doOnNext
                    }
                    // Opens the referral link and closes the cover so the user does not return to
                    // it.
                    AdLinkOpener.open(this, lengthenUrlResponse.result, "firstlaunch", null)
                    finish()
                }
                .doOnError {
                    //ignore it
                }
            LifecycleBinder.bind(referral, this).subscribe()
        }
        // Marks this creation's enter as handled, so the onResume that follows onCreate does not
        // log a second one.
        viewCounted = true

        branchProvider.initSession(this) {
            trackEnter()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Schedules the reminder only while the app is still on its first launch; onResume cancels
        // it whenever the cover comes back.
        if (FlipboardManager.instance.isFirstLaunch) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onPause() {
        viewCounted = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AdsLifecycle.onActivityResumed(this)
        FirstLaunchReminderReceiver.cancelReminder(this)
        if (!viewCounted) {
            trackEnter()
        }
    }

}
