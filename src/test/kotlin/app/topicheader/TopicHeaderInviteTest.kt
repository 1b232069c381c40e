package app.topicheader

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import org.junit.After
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
import testing.signInAs
import testing.tap
import testing.views

/**
 * C.md J13, D.md B6, A.md R2 (the topic header of a topic's screen): a signed-in reader invites a friend
 * to a topic with a generated link in a share sheet; the app picked there is recorded.
 */
@RunWith(RobolectricTestRunner::class)
class TopicHeaderInviteTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun inviteFriendWithGeneratedLink() {
        signInAs("kim", "password3")
        val intent = SectionActivity.createIntent(app, "sstream/outdoors", "test", null, null, null, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        var header: TopicHeaderView? = null
        await { header = views(activity.window.decorView).filterIsInstance<TopicHeaderView>().firstOrNull(); header != null }
        val invite = header!!.findViewById<View>(R.id.topic_header_invite_button)
        assertEquals(View.VISIBLE, invite.visibility)
        shadowOf(app).clearNextStartedActivities()
        tap(invite)

        var chooser: Intent? = null
        await { chooser = chooser ?: shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The link names the shown tab of the topic and the inviter.
        val link = Uri.parse(Regex("https://\\S+").find(send.getStringExtra(Intent.EXTRA_TEXT)!!)!!.value)
        assertEquals("sstream/hiking", link.getQueryParameter("remote_id"))
        assertEquals("1003", link.getQueryParameter("from_user_id"))
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Hiking"))

        // The share sheet tells the app which app was picked through the callback that came with it.
        val chosen = PendingIntent.getBroadcast(app, 100110, Intent(app, InviteBroadcastReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        chosen.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Compose")))
        val store = StandIn.server.store
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "create_invite_link" && it.getAsJsonObject("event_data")["target_id"]?.asString == "com.example.mail" }
            }
        }
    }
}
