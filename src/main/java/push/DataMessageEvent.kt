package push

import android.content.Context

/**
 * Notifies that a push message has arrived from the FCM framework.
 */
class DataMessageEvent(val context: Context, val data: Map<String, String>) : PushEvent()
