package ads2

import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.openSection

/**
 * D.md B7 (its callers run only in the briefing build, and this build is the core app: at its entry in a started
 * screen): with no account, "open the app" starts the launcher and a section link opens the section in the app.
 */
@RunWith(RobolectricTestRunner::class)
class BriefingLauncherTest {
    @Test
    fun loggedOutOpensTheLauncherOrTheSection() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val screen = openSection("sstream/news")
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
        BriefingLauncher.openBriefing(screen, "pagebox", "briefing_plus_pagebox_create_account_edu")
        assertEquals(LaunchActivity::class.java.name, app.nextStartedActivity.component!!.className)
        val science = FlipboardManager.instance.user.getSectionById("sstream/science")
        BriefingLauncher.openSectionLink(screen, science.toValidSectionLink(), false, "layout")
        val opened = app.nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("extra_launched_from_samsung", false))
    }
}
