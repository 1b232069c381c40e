package com.flipboard.branch

import android.content.Intent
import android.net.Uri
import auth.AuthManager
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import io.branch.referral.Branch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.next

/** C.md J12, D.md B6: a Branch link opens the app on the section it names; a link whose data can't be read still opens the app. */
@RunWith(RobolectricTestRunner::class)
class BranchLaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val params get() = Branch.getAutoInstance(app).latestReferringParams

    /** The stand-in Branch keeps the link for the whole run, the app its launch link: later tests open the app without one. */
    @After
    fun forgetLink() {
        params.keys().asSequence().toList().forEach { params.remove(it) }
        AuthManager.setBranchRemoteId(null)
        AuthManager.setBranchReferringLink(null)
    }

    private fun openLink(link: String) {
        FlipboardManager.instance.markFirstLaunchDone()
        Robolectric.buildActivity(BranchLaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link), app, BranchLaunchActivity::class.java)).setup()
    }

    @Test
    fun linkOpensItsSection() {
        val link = "https://link.example/?remote_id=sstream%2Fscience"
        params.put("remote_id", "sstream/science").put("+clicked_branch_link", true).put("~referring_link", link)
        openLink(link)
        next(LaunchActivity::class.java)
        next(HomeCarouselActivity::class.java)
        assertEquals("sstream/science", next(SectionActivity::class.java).section.remoteId)
        // The referring link is recorded with the launch.
        val store = StandIn.server.store
        await { synchronized(store) { store.usageEvents.any { it.getAsJsonObject("event_data")["url"]?.asString == link } } }

        // Link data that can't be decoded: the app opens on its home, with no section.
        params.put("+clicked_branch_link", "maybe")
        openLink(link)
        next(LaunchActivity::class.java)
        next(HomeCarouselActivity::class.java)
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle() }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
