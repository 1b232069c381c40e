package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import flipboard.toolbox.usage.UsageEvent

/**
 * Receives a broadcast from the Native Share Sheet confirming that the user has selected a service to share an invite.
 */
class InviteBroadcastReceiver : BroadcastReceiver() {
    companion object {}

    override fun onReceive(context: Context, intent: Intent) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)

        intent?.let {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
                ?.let { usageEvent.set(UsageEvent.CommonEventData.target_id, it.packageName) }
        }

        // The event is submitted even when the intent or its chosen component is missing, and is
        // then logged without a target_id.
        usageEvent.submit()
    }

}
