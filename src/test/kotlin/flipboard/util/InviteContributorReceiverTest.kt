package flipboard.util

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.signInAs
import testing.tapRow

/** D.md G5: the owner invites contributors from the section switcher; the app picked in the share sheet completes the invite's usage event. */
@RunWith(RobolectricTestRunner::class)
class InviteContributorReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun shareCompletionIsLogged() {
        signInAs("kim", "password3")
        val intent = SectionActivity.createIntent(app, "flipboard/magazine/502", "test", null, null, null, false)
        val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        val activity = screen.get()
        // The switcher offers the invite to the magazine's owner: the app knows Kim owns it once her magazines arrived.
        await { activity.section.getFeedUrl() != null && FlipboardManager.instance.user.isOwnMagazine(activity.section) }
        FastSectionSwitcher(activity, activity.section).show()
        val switcher = ShadowDialog.getLatestDialog()
        shadowOf(app).clearNextStartedActivities()
        tapRow(switcher.window!!.decorView, app.getString(R.string.add_contributors_title))

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share sheet tells the app which app was picked through the callback that came with it.
        val chosen = PendingIntent.getBroadcast(app, 0, Intent(app, InviteContributorReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        chosen.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Compose")))
        val store = StandIn.server.store
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "invite_contributor" && it.getAsJsonObject("event_data")["magazine_id"]?.asString == "flipboard/magazine/502" }
            }
        }
        // The switcher and the section screen close, so that no window of theirs is left to the next test.
        switcher.dismiss()
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
