package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import push.FcmManager

/**
 * A service that listens for push notifications from FCM
 */
class FlipboardFcmMessagingService : FirebaseMessagingService() {

    /**
     * Hands the message data over on the main thread
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // onMessageReceived runs on a background thread, so the handoff to FcmManager is posted to
        // the main looper.
        Handler(Looper.getMainLooper()).post {
            val data = remoteMessage.data
            FcmManager.onMessageReceived(this, data)
        }
    }

    /**
     * Called when a new token is created
     */
    override fun onNewToken(token: String) {
        FcmManager.onNewToken(token)
    }
}
