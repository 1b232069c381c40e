package ads2

import com.helpshift.Helpshift
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.ContentGuideManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import app.prefs.PrefsDelegates
import app.prefs.ViewUtils
import push.FcmManager
import text.ColorUtils
import text.lazyDelegate
import java.util.Locale

/**
 * Provides integration with the Helpshift support SDK.
 * Handles user identification, device metadata, push notifications, and navigation.
 */
object HelpshiftSupport {
    private const val PREF_HELPSHIFT_X_FCM_KEY_REGISTERED = "helpshift_x_fcm_key_registered"
    /**
     * Stored in settings preferences, so the registered state survives restarts.
     */
    private var isFcmTokenRegistered by lazyDelegate {
        PrefsDelegates.booleanPref(
            SettingsPreferences.getSettingsPrefs(),
            PREF_HELPSHIFT_X_FCM_KEY_REGISTERED,
            false
        )
    }

    /**
     * Builds custom device and app metadata fields for Helpshift.
     * Includes device tags, system details, content preferences, and user identifiers.
     * 
     * @param context Android context for accessing resources
     * @return Map of custom fields to send with support requests
     */
    private fun buildCustomIssueFields(context: Context): Map<String, Any> {
        val customIssueFields = mutableMapOf<String, Any>()

        val locale = Locale.getDefault()

        val tags = mutableListOf<String>()
        if (ViewUtils.isBundled(context)) {
            tags.add("bundled")
        }
        // Only Chinese locales add a tag, and it keeps the region, telling zh_CN apart from zh_TW.
        if (Locale.CHINESE.language == locale.language) {
            tags.add(locale.toString() /* e.g. zh_TW */)
        }
        // Stored as an array, which is empty when neither condition holds.
        customIssueFields["tags"] = tags.toTypedArray()

        val systemFields = mutableMapOf<String, Any>()
        val displayMetrics = ColorUtils.displayMetrics
        // Every system field uses the same map shape with "type" and "value" keys.
        systemFields["udid"] =
            mapOf("type" to "singleline", "value" to FlipboardManager.instance.udid)
        systemFields["tuuid"] =
            mapOf("type" to "singleline", "value" to FlipboardManager.instance.tuuid)
        systemFields["ui_style"] =
            mapOf("type" to "singleline", "value" to FlipboardManager.instance.launchMode.name)
        // Gives a value such as "1080x2400, densityScale=2.75".
        systemFields["display_info"] = mapOf(
            "type" to "singleline",
            "value" to "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}" +
                    ", densityScale=${displayMetrics.density}"
        )
        // scaledDensity is density times the user font scale; density 2.0 at font scale 1.15 gives
        // 2.3.
        systemFields["font_scale"] = mapOf(
            "type" to "singleline",
            "value" to "${displayMetrics.scaledDensity}"
        )
        systemFields["content_guide_edition"] =
            mapOf(
                "type" to "singleline",
                "value" to ContentGuideManager.contentGuideLocale
            )
        // System fields sit nested under this key, while "tags" stays at the top level.
        customIssueFields["customIssueFields"] = systemFields

        return customIssueFields
    }

    /**
     * Handles push notification token changes by registering with Helpshift.
     * 
     * @param pushToken The FCM token, or null if unavailable
     */
    private fun onPushTokenChanged(pushToken: String?) {
        // A null token is ignored, so the flag stays false and the next initialize requests a
        // token again.
        if (pushToken != null) {
            registerPushToken(pushToken)
        }
    }

    /**
     * Identifies the current user with Helpshift based on the main account.
     * Clears the Helpshift user if the session still needs a main account.
     */
    private fun identifyUser() {
        val session = FlipboardManager.instance.user
        // Returns before any user fields are built or passed on.
        if (session.needsFlipboardAccount()) {
            Helpshift.logout()
            return
        }

        val mainAccount = session.findAccountByService("flipboard")
        // Email and name are null when the session has no account for that service.
        Helpshift.login(
            mapOf(
                "userId" to session.uid,
                "userEmail" to mainAccount?.getEmail(),
                "userName" to mainAccount?.name
            )
        )
    }

    /**
     * Opens the Helpshift chat interface with navigation source tracking.
     * 
     * @param activity Activity to use as context for displaying chat
     * @param navFrom String identifying where the chat was initiated from for analytics
     */
    @JvmStatic
    fun openChat(activity: Activity, navFrom: String) {
        // The event is submitted before the chat opens and is tagged with navFrom.
        val event = UsageEvent.create(
            UsageEvent.EventAction.open_helpshift_chat,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        // Runs before each screen opens, so the current account state is sent every time.
        identifyUser()

        Helpshift.showConversation(activity, buildCustomIssueFields(activity))
    }

    /**
     * Opens the Helpshift help interface with user identification.
     * 
     * @param activity Activity to use as context for displaying help
     */
    @JvmStatic
    fun openHelp(activity: Activity) {
        identifyUser()

        Helpshift.showFAQs(activity, buildCustomIssueFields(activity))
    }

    /**
     * Initializes the Helpshift SDK.
     * Picks the platform id based on the app variant and requests an FCM token if needed.
     *
     * @param app Application instance for SDK initialization
     */
    fun initialize(app: Application) {
        val installConfig: MutableMap<String, Any> =
            mutableMapOf("notificationIcon" to R.drawable.flipboard_status_bar)

        // Portrait is forced only in phone mode; otherwise no orientation key is set.
        if (FlipboardManager.instance.isPhoneMode) {
            installConfig["screenOrientation"] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The key name passed on depends only on the build type.
        val domainKey = if (FlipboardManager.instance.isSecondaryBuild) {
            "HELPSHIFT_PLATFORM_ID_SECONDARY"
        } else {
            "HELPSHIFT_PLATFORM_ID"
        }
        Helpshift.install(app, domainKey, "helpdesk.example", installConfig)

        // Once a token has been registered, no new token is requested at startup.
        if (!isFcmTokenRegistered) {
            FcmManager.requestFcmToken(::onPushTokenChanged)
        }
    }

    /**
     * Handles incoming notifications, checking if they are from Helpshift.
     * 
     * @param notificationData Map containing notification data
     * @return true if the notification was handled by Helpshift, false otherwise
     */
    fun handleNotification(notificationData: Map<String, String>): Boolean {
        // Only data whose origin is exactly "helpshift" is handled; a missing origin returns
        // false.
        return if (notificationData["origin"] == "helpshift") {
            Helpshift.handlePush(notificationData)
            true
        } else {
            false
        }
    }

    /**
     * Registers a push notification token with Helpshift for message delivery.
     * 
     * @param pushToken FCM token received from Firebase
     */
    fun registerPushToken(pushToken: String) {
        // The flag is saved before the token is passed on.
        isFcmTokenRegistered = true

        Helpshift.registerPushToken(pushToken)
    }

    /**
     * Opens a specific Helpshift publication by ID.
     * 
     * @param activity Activity to use as context for displaying publication
     * @param publishId ID of the publication to display
     */
    fun openPublication(activity: Activity, publishId: String) {
        identifyUser()

        Helpshift.showSingleFAQ(activity, publishId, buildCustomIssueFields(activity))
    }
}
