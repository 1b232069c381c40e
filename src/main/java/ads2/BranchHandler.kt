/*
 * Implements BranchHelper so that deep-link handling can build an invite share chooser, record a
 * referring link and build the intent that opens a linked section. buildIntentForUrl fills a
 * plain-text send intent from the link properties and attaches a broadcast PendingIntent as the
 * chooser callback. saveReferringLink writes the link to the shared manager, logs a usage event,
 * and then stores the remote id and link through AuthManager.
 */
package ads2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.flipboard.branch.BranchHelper
import app.feed.BranchDeepLinkProperties
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import auth.AuthManager
import text.IntentFlags

object BranchHandler : BranchHelper {

    /**
     * Enabled only while the shared manager reports debug mode.
     */
    override fun isEnabled(): Boolean {
        return FlipboardManager.instance.isDebugMode
    }

    override fun buildIntentForUrl(
        context: Context,
        branchUrl: String,
        properties: BranchDeepLinkProperties
    ): Intent {
        val emailTitle = properties.sectionTitle
        val emailBody = String.format(
            context.getString(R.string.invite_friend_to_topic_body),
            emailTitle, emailTitle, emailTitle, branchUrl
        )
        // Takes the text before the first space. An empty name gives an empty string rather than
        // failing, because split always returns at least one element.
        val firstName = properties.userName.split(" ").first()
        val emailIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                emailBody
            )
            val subject = String.format(context.getString(R.string.invite_friend_to_topic_subject), firstName, emailTitle)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            type = "text/plain"
        }

        val sendIntentCallback = Intent(
            context,
            InviteBroadcastReceiver::class.java
        )
        // The request code and intent are fixed, so repeated calls resolve to the same
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        val pi = PendingIntent.getBroadcast(
            context,
            100110, sendIntentCallback,
            IntentFlags.pendingIntentFlags(
                PendingIntent.FLAG_UPDATE_CURRENT,
                true
            )
        )

        // Passing the IntentSender makes the system broadcast to InviteBroadcastReceiver once the
        // user picks a target in the chooser.
        return Intent.createChooser(
            emailIntent, null,
            pi.intentSender
        )
    }

    override fun saveReferringLink(remoteId: String?, referringLink: String?) {
        FlipboardManager.instance.apply {
            setLaunchSource("branch_deep_link")
            setReferringLink(referringLink)
        }
        val usage = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        )
        usage.set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.branch_deep_link
        )
        usage.set(
            UsageEvent.CommonEventData.method,
            if (!OnboardingState.isExistingUser()) UsageEvent.MethodEventData.new_user
            else UsageEvent.MethodEventData.existing_user
        )
        usage.set(UsageEvent.CommonEventData.url, referringLink)
        usage.set(
            UsageEvent.CommonEventData.section_id,
            remoteId
        )
        usage.submit()
        AuthManager.setBranchRemoteId(remoteId)
        AuthManager.setBranchReferringLink(referringLink)
    }

    override fun createSectionIntent(context: Context, sectionIdToOpen: String?): Intent {
        return LaunchActivity.createLaunchIntent(context, "branch_deep_link", sectionIdToOpen)
    }
}
