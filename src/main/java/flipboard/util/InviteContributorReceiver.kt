/*
 * Records an invite-contributor usage event from intent extras when the broadcast arrives;
 * createIntent writes the four extras under the same keys that onReceive reads.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.submitInviteEvent

class InviteContributorReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no extras submits nothing, and any missing key is passed on as null.
        intent.extras?.run {
            submitInviteEvent(
                    UsageEvent.EventAction.invite_contributor,
                    getString("extra_magazine_remote_id"),
                    getString("extra_magazine_partner_id"),
                    getString("extra_magazine_invite_link"),
                    getString("extra_nav_from")
            )
        }
    }

    companion object Factory {
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            return Intent(context, InviteContributorReceiver::class.java).apply {
                putExtra("extra_magazine_remote_id", remoteId)
                putExtra("extra_magazine_partner_id", partnerId)
                putExtra("extra_magazine_invite_link", inviteLink)
                putExtra("extra_nav_from", navFrom)
            }
        }
    }
}
