/*
 * Routes entry points to the in-apk screens, to the separately installed app checked by
 * isFlipboardAppInstalled, or to that app's store listing. The choice depends on the shared user's
 * login state and on whether that package is installed. openBriefing, openSectionLink and
 * shareFeedItem each make this choice, and the store path always goes through
 * buildPlayStoreIntent. Each started activity is logged through logOpenFlipboard with a matching
 * target id. The exceptions are openSectionInApp and the logged-out share path, which log nothing
 * here.
 */
package ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import text.isPackageInstalled

/**
 * Provides methods to open Flipboard from Briefing app. Flipboard may open externally (if user is logged in) or the
 * in-apk version may open (if user is not logged in). Points to Play Store if neither option is available.
 *
 */
object BriefingLauncher {
    private fun PackageManager.isFlipboardAppInstalled(): Boolean =
        isPackageInstalled("flipboard.app")

    private fun buildPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details").buildUpon().apply {
                appendQueryParameter("id", "flipboard.app")

                val referrerMap = mapOf(
                    "utm_source" to "briefing",
                    "utm_medium" to "briefing_plus",
                    "utm_campaign" to campaign
                )

                // Joins the entries in map insertion order with "&". For campaign "spring", this
                // gives three key=value pairs ending in utm_campaign=spring. appendQueryParameter
                // then encodes the "&" and "=" characters, so the whole string stays one referrer
                // value.
                val referrerString = referrerMap.entries.map { (key, value) -> "$key=$value" }.joinToString("&")

                appendQueryParameter("referrer", referrerString)
            }.build()
            setPackage("com.android.vending")
            // NEW_TASK lets a non-activity context start the intent. Combined with CLEAR_TASK, the
            // target task is cleared before the activity starts.
            flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    /**
     * Opens the in-app briefing, Flipboard or the Play Store, depending on whether the user is logged in.
     */
    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, campaign: String) {
        val sm = FlipboardManager.instance
        // Each branch returns a pair holding both the intent and the target id that gets logged
        // for it. Login is checked first, so a logged-out user always gets the in-apk launch, even
        // when the other app is installed.
        val (intent, targetId) =
            if (!sm.user.isLoggedIn())
                LaunchActivity.createLaunchIntent(context, navFrom) to UsageEvent.TargetId.briefing
            else if (context.packageManager.isFlipboardAppInstalled()) {
                // open Flipboard, do not add launcher category
                val intent = Intent().apply {
                    flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                    // An explicit component in the other package, so no intent resolution against
                    // other apps takes place.
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                }
                intent to UsageEvent.TargetId.flipboard
            } else {
                buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store
            }
        context.startActivity(intent)

        logOpenFlipboard(targetId, navFrom)
    }

    /**
     * Opens a _section_.
     *
     * Either opens the section via Flipboard (if logged in and Flipboard is installed), opens the section using an in-apk version of Flipboard (if not logged in, or if allowed for logged in users), or opens the
     * Play Store (if the user is logged in and doesn't have Flipboard installed).
     */
    @JvmStatic
    fun openSectionLink(
        activity: Activity,
        sectionLink: ValidSectionLink,
        allowOpeningInBriefingAsAnonymous: Boolean,
        navFrom: String,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        referringAd: Ad? = null,
        referringSection: Section? = null,
        campaign: String = "briefing_plus_unknown"
    ) {
        if (FlipboardManager.instance.user.isLoggedIn()) {
            if (activity.packageManager.isFlipboardAppInstalled()) {
                val sectionUrl = "flipboard://showSection/" + sectionLink.remoteId
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
                    data = Uri.parse(sectionUrl)
                    setPackage("flipboard.app")
                }
                activity.startActivity(intent)
                logOpenFlipboard(UsageEvent.TargetId.flipboard, navFrom)
            } else if (allowOpeningInBriefingAsAnonymous) {
                openSectionInApp(sectionLink, referringAd, referringSection, activity, navFrom, navFromSectionId, navFromItemId)
            } else {
                val intent = buildPlayStoreIntent(campaign)
                activity.startActivity(intent)
                logOpenFlipboard(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            // Logged-out users always open in-apk, whatever the value of
            // allowOpeningInBriefingAsAnonymous.
            openSectionInApp(sectionLink, referringAd, referringSection, activity, navFrom, navFromSectionId, navFromItemId)
        }
    }

    private fun openSectionInApp(
        it: ValidSectionLink,
        referringAd: Ad?,
        referringSection: Section?,
        activity: Activity,
        navFrom: String,
        navFromSectionId: String?,
        navFromItemId: String?
    ) {
        // The trailing lambda runs with the launch Intent as its receiver, so addSamsungExtra adds
        // its boolean extra to that intent.
        FeedLinkNavigator.fromSectionLink(it, referringAd, referringSection).open(
            activity,
            navFrom,
            navFromSectionId,
            navFromItemId
        ) {
            addSamsungExtra(this)
        }
        // Replaces the default transition with the slide-up animation for the activity change just
        // requested.
        activity.overridePendingTransition(R.anim.slide_up, R.anim.nothing)
    }

    private fun addSamsungExtra(intent: Intent) {
        intent.putExtra("extra_launched_from_samsung", true)
    }

    /**
     * Log press to open Flipboard on the Briefing side.
     */
    private fun logOpenFlipboard(targetId: UsageEvent.TargetId, navFrom: String) {
        // Records the target id and nav source. Callers pass the id that matches the intent they
        // actually started.
        val usage = UsageEvent.create(
            UsageEvent.EventAction.open_flipboard,
            UsageEvent.EventCategory.general
        )
        usage.set(UsageEvent.CommonEventData.target_id, targetId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    fun shareFeedItem(activity: FlipboardActivity, item: FeedItem, navFrom: String, campaign: String) {
        // Uses the same checks as openSectionLink, except that a logged-in user without the app
        // always gets the store listing, with no in-apk fallback.
        if (FlipboardManager.instance.user.isLoggedIn()) {
            val (intent, targetId) =
                if (activity.packageManager.isFlipboardAppInstalled()) {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                        type = "text/plain"
                        setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                    }
                    intent to UsageEvent.TargetId.flipboard
                } else {
                    buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store
                }
            activity.startActivity(intent)

            logOpenFlipboard(targetId, navFrom)
        } else {
            // A logged-out user sees the item's info screen inside this app, and no open event is
            // logged.
            FeedActionsHandler.openInfo(SectionNavParams(activity, null, navFrom), FeedActionInfo.ItemInfo(item))
        }
    }
}
