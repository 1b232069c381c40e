package push

import android.content.Context

/**
 * Notifies that a push message has arrived from the FCM framework.
 */
class DataMessageEvent(private val context: Context, private val data: Map<String, String>) : PushEvent()
