package app.consent

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.ConfigOption
import com.sourcepoint.cmplibrary.creation.SpCmpBuilder
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignType
import com.sourcepoint.cmplibrary.model.CampaignsEnv
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.SpUtils
import dialogs.ConsentDialogBase
import dialogs.DialogCallback
import reactive.EventBus
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheet
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import kotlinx.serialization.json.JsonPrimitive
import ads2.logNonFatal
import app.settings.ToolsFragment
import text.normalized
import ui.ConsentDialog

/**
 * A wrapper around the Sourcepoint CMP library.
 *
 * At the moment we support GDPR and US National consent.
 */
object ConsentManager {
    @JvmStatic
    val log = Logger.create("consent", false)

    // true whenever we are loading the consent message
    @JvmStatic
    var isLoadingMessage = false

    // true whenever we are showing the consent privacy manager
    @JvmStatic
    var isShowingPrivacyManager = false

    // handle notifications of consent update
    val consentUpdates = EventBus<String>()

    // true while the consent status still has to be retrieved;
    // cleared once consent is ready or loading failed
    var consentRetrieved = ToolsFragment.isUsnatConsentEnabled() ||
            ToolsFragment.isGdprConsentEnabled()

    fun isWaitingForConsent(): Boolean = consentRetrieved

    val consentReady get() = consentUpdates

    /**
     * Retrieve the legacy US Privacy string from the US National consent data.
     */
    val uspString: String?
        get () = (SpUtils.userConsents().usNat?.consent?.gppData?.get("IABUSPrivacy_String") as? JsonPrimitive)?.content?.normalized()

    /**
     * Retrieve the Global Privacy Platform string from the US National consent data.
     */
    val gppString: String?
        get () = (SpUtils.userConsents().usNat?.consent?.gppData?.get("IABGPP_HDR_GppString") as? JsonPrimitive)?.content?.normalized()

    /**
     * Retrieve the Global Privacy Platform section IDs from the US National consent data.
     */
    val gppSid: String?
        get () = (SpUtils.userConsents().usNat?.consent?.gppData?.get("IABGPP_GppSID") as? JsonPrimitive)?.content?.normalized()

    /**
     * Whether user subject to US National consent policy
     */
    val isUsNatApplies: Boolean
        get () = SpUtils.userConsents().usNat?.consent?.applies == true

    /**
     * Whether GDPR consent data is complete, or not needed.
     */
    val isGdprConsentComplete: Boolean
        get () {
            // A disabled campaign never blocks the app, so it counts as complete.
            if (ToolsFragment.isGdprConsentEnabled() == false) { return true }

            // If we don't know whether the consent data has been saved,
            // then we can't assume that it has been saved.
            if (consentRetrieved) { return false }
            // Complete when GDPR does not apply to the user or a consent string has been stored.
            return (isGdprApplies == false || gdprConsentString != null)
        }

    /**
     * Whether US National consent data is complete, or not needed.
     */
    val isUsNatConsentComplete: Boolean
        get () {
            if (ToolsFragment.isUsnatConsentEnabled() == false) { return true }
            // Until consent has been retrieved, this reports incomplete even if stored consent
            // data exists.
            if (consentRetrieved) { return false }
            // Complete when US National does not apply or a GPP string has been stored.
            return (isUsNatApplies == false || gppString != null)
        }

    /**
     * Whether the user is subject to the General Data Protection Regulation (GDPR)
     */
    val isGdprApplies: Boolean
        get () = SpUtils.userConsents().gdpr?.consent?.applies == true

    /**
     * Retrieve the GDPR legacy consent string.
     */
    val gdprConsentString: String?
        get () = SpUtils.userConsents().gdpr?.consent?.euconsent?.normalized()

    /**
     * Prepare to receive consent data asynchronously.
     */
    private fun createConsentLib(activity: FlipboardActivity, dismissable: Boolean): SpConsentLib {
        val consentLibLazy = spConsentLibLazy {
            configureBuilder(activity, dismissable, this)
        }

        // reset the loading flags when the activity gets destroyed
        activity.lifecycle.addObserver(ConsentLifecycleObserver())

        // Reading value forces the lazy builder to run now. That shows the progress dialog and
        // builds a new library and client on every call.
        return consentLibLazy.value
    }

    /**
     * Configure the consent library builder for the given activity.
     */
    private fun configureBuilder(
        activity: FlipboardActivity,
        dismissable: Boolean,
        builder: SpCmpBuilder
    ) {
        builder.spConfig = spConfig

        // The ID "0" is skipped, so such users are not given a Sourcepoint auth ID.
        FlipboardManager.instance.user.userId?.let { id ->
            if (id != "0") {
                builder.authId = id
            }
        }

        builder.activity = activity
        builder.spClient = createSpClient(activity, dismissable)
    }

    /**
     * Evaluated once, when ConsentManager is first initialized, so later changes to boxer mode or
     * to the ToolsFragment consent and staging toggles don't reach the config until the process
     * restarts.
     */
    private val spConfig: SpConfig = config { buildSpConfig(this) }

    /**
     * Configure the Sourcepoint account, property, environment and enabled campaigns.
     */
    private fun buildSpConfig(builder: SpConfigDataBuilder) {
        builder.accountId = 1142
        builder.propertyId = if (FlipboardManager.instance.isInBoxerMode) 29608 else 29607
        builder.propertyName = if (FlipboardManager.instance.isInBoxerMode) "android.briefing.v7" else "android.flipboard.v7"

        if (ToolsFragment.isStagingConsentEnabled()) {
            builder.campaignsEnv = CampaignsEnv.STAGE
        } else {
            builder.campaignsEnv = CampaignsEnv.PUBLIC
        }

        if (ToolsFragment.isUsnatConsentEnabled()) {
            // The unary plus adds USNAT with the CCPA auth transition and the legacy US Privacy
            // string that uspString reads.
            with(builder) {
                +mapOf(
                    CampaignType.USNAT to setOf(
                        ConfigOption.TRANSITION_CCPA_AUTH,
                        ConfigOption.SUPPORT_LEGACY_USPSTRING
                    )
                )
            }
        }

        if (ToolsFragment.isGdprConsentEnabled()) {
            with(builder) {
                +CampaignType.GDPR
            }
        }
    }

    /**
     * Show the progress dialog and create the client that receives the library's callbacks.
     */
    private fun createSpClient(activity: FlipboardActivity, dismissable: Boolean): SpClient {
        // The user can cancel the progress dialog; cancelling it doesn't stop the library load.
        activity.createProgressDialog().setCancelable(true).show()
        return ConsentClient(activity, dismissable = dismissable)
    }

    /**
     * Client connects the library to the backend.
     * The application receives notifications only through the mechanism of client methods.
     * For all  callable methods that we do not need to handle, we do nothing.
     */
    private class ConsentClient(
        private val activity: FlipboardActivity,
        var bottomSheet: SwipeDismissBottomSheet? = null,
        var dialog: ConsentDialogBase? = null,
        val dismissable: Boolean
    ) :
        SpClient {
        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            log.d("[onAction] action type: ${consentAction.actionType.name}")
            // The action is returned unchanged, so the library proceeds with what the user chose.
            return consentAction
        }

        override fun onConsentReady(consent: SPConsents) {
            log.d("[onConsentReady] >>")
            // Progress dialog dismissal is posted to the main thread, so this callback doesn't
            // dismiss it directly from whichever thread it arrives on.
            FlipboardManager.instance.runFunctionOnMainThread {
                activity.dismissProgressDialog()
            }
            log.d {
                "   US Nat applies: $isUsNatApplies, US Nat consent: $gppString, US Nat SID: $gppSid, CCPA consent: $uspString"
            }
            log.d { "   GDPR applies: $isGdprApplies, consent: $gdprConsentString" }

            // Clearing the flag lets the complete getters read the stored consent data, and it
            // stops further message loads.
            consentRetrieved = false

            // Notify listeners that consent data is ready.
            consentUpdates.post("")
            log.d("<< [onConsentReady]")
        }

        override fun onError(error: Throwable) {
            FlipboardManager.instance.runFunctionOnMainThread {
                activity.dismissProgressDialog()
            }
            var logMessage = "SourcePoint library failed to load"
            // The message is built before the flags below are reset, because the reset would lose
            // which flow failed.
            if (isLoadingMessage) {
                logMessage += " when showing message"
            } else if (isShowingPrivacyManager) {
                logMessage += " when showing privacy manager"
            }
            log.d("[onError] $logMessage", error)

            error.logNonFatal(logMessage)

            isLoadingMessage = false
            if (isShowingPrivacyManager) {
                isShowingPrivacyManager = false
            }
            // A failed load also clears the flag. It counts as retrieved, so no further load
            // starts from tryRetrieveConsentStatus, and the complete getters fall back to whatever
            // consent data is stored.
            consentRetrieved = false

            // Notify listeners even though loading failed.
            consentUpdates.post("")
        }

        override fun onNativeMessageReady(
            message: MessageStructure,
            messageController: NativeMessageController
        ) {
            log.d("[onNativeMessageReady]")
        }

        override fun onNoIntentActivitiesFound(url: String) {
            log.d("[onNoIntentActivitiesFound]")
        }

        override fun onSpFinished(consents: SPConsents) {
            log.d("[onSpFinished]")
            isLoadingMessage = false
            if (isShowingPrivacyManager) {
                isShowingPrivacyManager = false
            }
        }

        override fun onUIFinished(view: View) {
            log.d("[onUIFinished]")
            // Only the container created in onUIReady is non-null, so this covers both the phone
            // and tablet paths.
            bottomSheet?.dismiss()
            dialog?.dismiss()
            (view.parent as? ViewGroup)?.removeView(view)
        }

        override fun onUIReady(view: View) {
            log.d("[onUIReady]")
            activity.dismissProgressDialog()
            // The message is not shown when the activity is hidden. The lock flags are reset so a
            // later attempt isn't blocked. consentRetrieved stays true, so
            // tryRetrieveConsentStatus can load again.
            if (!activity.isVisible) {
                isLoadingMessage = false
                if (isShowingPrivacyManager) {
                    isShowingPrivacyManager = false
                }
                return
            }

            if (FlipboardManager.instance.isPhoneMode) {
                // The view fills the content height and peekHeight matches it, so the sheet opens
                // fully expanded rather than partly peeking.
                view.layoutParams =
                    LayoutParams(MATCH_PARENT, activity.contentView.height)

                view.setBackgroundColor(Color.TRANSPARENT)
                bottomSheet = SwipeDismissBottomSheet(activity, R.style.ConsentMessageThemeTransparent)
                bottomSheet?.setContentView(view)
                bottomSheet?.setSwipeDismissable(false)
                bottomSheet?.setCanceledOnTouchOutside(false)
                // Only the privacy manager (dismissable = true) can be cancelled. The consent
                // message loaded by tryRetrieveConsentStatus cannot.
                bottomSheet?.setCancelable(dismissable)
                bottomSheet?.behavior?.peekHeight = activity.contentView.height
                // Dismissing the sheet releases the lock flags; otherwise later show or load
                // attempts would keep skipping.
                bottomSheet?.setOnDismissListener {
                    isLoadingMessage = false
                    if (isShowingPrivacyManager) {
                        isShowingPrivacyManager = false
                    }
                }
                bottomSheet?.show()
            } else {
                view.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

                view.setBackgroundColor(Color.TRANSPARENT)
                dialog = ConsentDialog(view)
                dialog?.isCancelable = false
                dialog?.setDismissible(false)
                // On tablets the dialog callback plays the role of the bottom sheet's dismiss
                // listener.
                dialog?.setDismissCallback(ConsentDialogCallback())
                dialog?.show(activity.supportFragmentManager, "consent")
            }
        }

        /**
         * Reset the lock variables when the consent dialog is dismissed.
         */
        class ConsentDialogCallback : DialogCallback() {
            override fun onDismiss(dialog: DialogFragment) {
                isLoadingMessage = false
                if (isShowingPrivacyManager) {
                    isShowingPrivacyManager = false
                }
            }
        }
    }

    /**
     * Load the consent message to update consent data.
     * The new data arrives asynchronously through the client's onConsentReady callback.
     * Returns whether a message is being loaded.
     */
    @JvmStatic
    fun tryRetrieveConsentStatus(activity: FlipboardActivity): Boolean {
        val activityName = activity.javaClass.simpleName
        if (ToolsFragment.isGdprConsentEnabled() == false
            && ToolsFragment.isUsnatConsentEnabled() == false
        ) {
            log.d("[tryRetrieveConsentStatus] entry point: $activityName, skipping (consent disabled)")
            return false
        }

        // skip this time if previous data has not been consumed.
        if (consentRetrieved == false) {
            log.d("[tryRetrieveConsentStatus] entry point: $activityName, skipping (consent status already retrieved)")
            return false
        }

        if (isLoadingMessage) {
            log.d("[tryRetrieveConsentStatus] entry point: $activityName, skipping (already loading message)"
            )
            return false
        }
        // Set before the library is created, so a second call made before any callback arrives is
        // skipped. The UI callbacks, onSpFinished, onError and activity destruction clear it
        // again.
        isLoadingMessage = true
        log.d("[tryRetrieveConsentStatus] entry point: $activityName, loading message, has Flipboard user ID: ${FlipboardManager.instance.user.hasUserId()}"
        )

        val consentLib = createConsentLib(activity, false)
        val userId = FlipboardManager.instance.user.userId
        // A user ID of "0" is treated as no user, and no auth ID is passed. configureBuilder
        // applies the same rule to authId.
        consentLib.loadMessage(if (userId == "0") null else userId)
        return true
    }

    /**
     * Invoke the API to clear all consent data
     */
    fun clearAllConsentData(context: Context) {
        log.d("[clearAllConsentData]")
        SpUtils.clearAllData()

        // Also remove the legacy CCPA keys from the default shared preferences.
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = sharedPreferences.edit()
        edit.remove("sp.ccpa.authId")
        edit.remove("sp.ccpa.metaData")
        edit.remove("sp.ccpa.ccpaApplies")
        edit.remove("sp.ccpa.userConsent")
        // apply() writes in the background; the removals are visible in memory immediately.
        edit.apply()
    }

    /**
     * Show the privacy manager for the consent campaign that applies to the user, if any.
     */
    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        if (isShowingPrivacyManager) {
            log.d("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }
        // When both campaigns apply, USNAT wins and only its privacy manager is shown.
        val type = if (ToolsFragment.isUsnatConsentEnabled() && isUsNatApplies) {
            CampaignType.USNAT
        } else if (ToolsFragment.isGdprConsentEnabled() && isGdprApplies) {
            CampaignType.GDPR
        } else {
            log.d("[tryShowConsentPrivacyManager] skipping (consent not needed)")
            return
        }
        // Set before loading, so a repeated tap is ignored. Dismissal, onSpFinished, onError or
        // activity destruction clears it.
        isShowingPrivacyManager = true
        log.d("[tryShowConsentPrivacyManager] loading privacy manager for ${type.name}")

        val consentLib = createConsentLib(activity, true)
        // Each campaign has its own privacy manager ID per app mode, just as propertyId differs by
        // boxer mode.
        val pmId = if (type == CampaignType.USNAT) {
            if (FlipboardManager.instance.isInBoxerMode) "1114609" else "1114604"
        } else if (type == CampaignType.GDPR) {
            if (FlipboardManager.instance.isInBoxerMode) "758440" else "758457"
        } else { return }
        consentLib.loadPrivacyManager(
            pmId,
            PMTab.PURPOSES,
            type,
        )
    }

    /**
     * Resets the lock variables when the activity that loaded the consent library is destroyed.
     */
    class ConsentLifecycleObserver : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // Both flags are reset unconditionally, because callbacks may never arrive once the
            // activity is gone.
            owner.lifecycle.removeObserver(this)
            isLoadingMessage = false
            isShowingPrivacyManager = false
        }
    }
}
