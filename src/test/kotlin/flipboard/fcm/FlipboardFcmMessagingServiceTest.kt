package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ShadowFirebaseMessaging
import com.google.android.material.tabs.TabLayout
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import notifications.NotificationTab
import push.FcmManager
import testing.StandIn
import testing.await
import testing.next
import testing.signInAs

/** A.md P1: a push message becomes a notification, whose tap opens the app where its link points; this device's token is registered for the signed-in user, and dropped when that user leaves. */
@RunWith(RobolectricTestRunner::class)
class FlipboardFcmMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()

    @After
    fun forgetToken() {
        ShadowFirebaseMessaging.token = null
        FcmManager.fcmRegisteredWithFlap = false
    }

    @Test
    fun pushMessageShowsANotification() {
        // A date that is no number is logged and left out; the message still shows.
        val data = Bundle().apply {
            putString("title", "Kim Nakamura"); putString("alert", "liked your flip"); putString("dateSent", "yesterday")
            putString("actionURL", "flipboard://showNotifications?tab=conversations")
        }
        service.onMessageReceived(RemoteMessage(data))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single().extras
        assertEquals("Kim Nakamura", shown.getString(Notification.EXTRA_TITLE))
        assertEquals("liked your flip", shown.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A tap opens the home on the notifications tab that the message's link names.
        FlipboardManager.instance.markFirstLaunchDone()
        notifications.allNotifications.single().contentIntent.send()
        val tabs = next(HomeCarouselActivity::class.java).findViewById<TabLayout>(R.id.notifications_container_tabs)
        assertTrue(tabs.isShown)
        assertEquals(NotificationTab.CONVERSATIONS.ordinal, tabs.selectedTabPosition)
    }

    @Test
    fun tokenIsRegisteredForTheSignedInUser() {
        val store = StandIn.server.store
        val kim = synchronized(store) { store.user(1003)!! }
        ShadowFirebaseMessaging.token = "p1-token"
        // No user yet: a new token is not sent (the server's request log is read from here on).
        synchronized(store.requests) { store.requests.clear() }
        service.onNewToken("p1-token")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertFalse(synchronized(store.requests) { store.requests.any { it.contains("registerNotification") } })

        signInAs("kim", "password3")
        await { synchronized(store) { "p1-token" in kim.pushTokens } }
        // Back to an anonymous user: the token leaves Kim's account.
        FlipboardManager.instance.resetUserByFlap()
        await { synchronized(store) { "p1-token" !in kim.pushTokens } }
    }
}
