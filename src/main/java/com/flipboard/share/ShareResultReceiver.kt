package com.flipboard.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import ads.reporting.UsageEventFactory
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Receives the broadcast of the share sheet once the user has picked the app to share an item
 * with, and logs the share with that app's package as target.
 */
class ShareResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.getSectionByRemoteId(it) }
        val item = intent.getStringExtra(EXTRA_ITEM_ID)?.let { section?.findItemById(it) }
        val usageEvent = if (item != null) {
            UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        } else {
            UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item)
        }
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
            ?.let { usageEvent.set(UsageEvent.CommonEventData.target_id, it.packageName) }
        usageEvent.set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
        if (intent.getBooleanExtra(EXTRA_IS_NAV_FROM_ITEM_PROMOTED, false)) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
        }
        usageEvent.submit()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "sectionId"
        private const val EXTRA_ITEM_ID = "itemId"
        private const val EXTRA_IS_NAV_FROM_ITEM_PROMOTED = "isNavFromItemPromoted"
        private const val EXTRA_NAV_FROM = "navFrom"

        /** The broadcast intent the share sheet sends back when an app has been chosen. */
        fun createIntent(context: Context, section: Section?, item: FeedItem, isNavFromItemPromoted: Boolean, navFrom: String?): Intent =
            Intent(context, ShareResultReceiver::class.java).apply {
                putExtra(EXTRA_SECTION_ID, section?.remoteId)
                putExtra(EXTRA_ITEM_ID, item.id)
                putExtra(EXTRA_IS_NAV_FROM_ITEM_PROMOTED, isNavFromItemPromoted)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
    }
}
