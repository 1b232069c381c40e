/*
 * Receives Custom Tabs click broadcasts and reads the clicked remote view id, which is -1 when
 * missing, and the URL extra, which may be null. It passes both with the context to
 * CustomTabsActionHandler.
 */
package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tabs.CustomTabsActionHandler

class CustomTabsReceiver : BroadcastReceiver() {
   override fun onReceive(context: Context, intent: Intent) {
      val clickedActionId = intent.getIntExtra("android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID", -1)
      val url = intent.getStringExtra("extra_menu_item_action")
      CustomTabsActionHandler.handleAction(context, clickedActionId, url)
   }
}
