package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.next

/** A.md R1: a new user who leaves the cover is reminded when the alarm fires; the reminder opens the cover again. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchReminderReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun leavingTheCoverSchedulesAReminder() {
        // The user leaves the app: its screens stop.
        Robolectric.buildActivity(LaunchActivity::class.java).setup().pause().stop().destroy()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, launch).setup().pause().stop().destroy()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        await { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!.operation!!

        // A broadcast that is no alarm of the reminder is ignored.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        app.sendBroadcast(Intent(app, FirstLaunchReminderReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertTrue(notifications.allNotifications.isEmpty())

        alarm.send()
        await { notifications.allNotifications.isNotEmpty() }
        notifications.allNotifications.single().contentIntent.send()
        next(FirstLaunchCoverActivity::class.java)
        val store = StandIn.server.store
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "click_notification" && it.getAsJsonObject("event_data")["type"]?.asString == "reminder" }
            }
        }
    }
}
