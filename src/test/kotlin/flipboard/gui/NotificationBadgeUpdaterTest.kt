package flipboard.gui

import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import notifications.NotificationsRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B.md B7: the notifications badge follows the unread total while its screen lives. */
@RunWith(RobolectricTestRunner::class)
class NotificationBadgeUpdaterTest {
    @Test
    fun refreshEventsReportTheUnreadTotalUntilTheScreenIsDestroyed() {
        val screen = Robolectric.buildActivity(FlipboardActivity::class.java).setup()
        val counts = mutableListOf<Int>()
        NotificationBadgeUpdater.observeNotifications(screen.get()) { counts += it }
        NotificationsRepository.instance.updateUnreadCounts(mapOf("flipboard" to 3, "twitter" to 2, "other" to null))
        // The subscription is made in the background: refresh until the first count arrives.
        val deadline = System.currentTimeMillis() + 10_000
        while (counts.isEmpty() && System.currentTimeMillis() < deadline) {
            FlipboardManager.instance.postRefreshEvent()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(5, counts.first())
        screen.pause().stop().destroy()
        val seen = counts.size
        FlipboardManager.instance.postRefreshEvent()
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(seen, counts.size)
    }
}
