package app.ui.packages

import android.view.View
import android.widget.TextView
import flipboard.core.R
import org.robolectric.shadows.ShadowDialog
import testing.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.openSectionFromLauncher
import testing.tap

/** C.md J24 (no host in the app: tested at its entry in a started section screen): the top bar shows the section's title and the follow button (a reader without an account is asked to log in first); with its actions hidden only the app button shows. */
@RunWith(RobolectricTestRunner::class)
class FeedActionBarTest {
    @Test
    fun showsTitleAndFollows() {
        val activity = openSectionFromLauncher("sstream/photography")
        val section = activity.section
        await { section.meta != null }
        val bar = FeedActionBar(activity)
        activity.setContentView(bar)
        bar.bindSection(section, null, null, false)
        assertEquals("Photography", bar.findViewById<TextView>(R.id.header_title).text.toString())
        assertEquals(View.VISIBLE, bar.followButton.visibility)
        assertEquals(View.GONE, bar.shareButton.visibility)
        assertEquals(View.GONE, bar.flipboardButton.visibility)

        // A reader without an account is asked to log in before following a topic.
        tap(bar.followButton.findViewById(R.id.follow_button_internal))
        await { ShadowDialog.getLatestDialog()?.let { d -> views(d.window!!.decorView).any { it is TextView && it.text.toString() == activity.getString(R.string.login_alert_title) } } == true }
        assertEquals(false, section.isFollowing)

        bar.bindSection(section, null, null, true)
        assertEquals(View.VISIBLE, bar.flipboardButton.visibility)
        assertEquals(View.GONE, bar.sectionTitleView.visibility)
    }
}
