package flipboard.activities

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.next

/** A.md A17: the briefing link lands on connected accounts (page_type 1) or the profile, and leaves no screen of its own. */
@RunWith(RobolectricTestRunner::class)
class BriefingProfileShimTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun routesToConnectedAccountsOrProfile() {
        val accounts = Robolectric.buildActivity(BriefingProfileShim::class.java, Intent(app, BriefingProfileShim::class.java).putExtra("page_type", 1)).setup().get()
        assertTrue(accounts.isFinishing)
        assertEquals(app.getString(flipboard.core.R.string.connected_accounts), next(GenericFragmentActivity::class.java).title)
        Robolectric.buildActivity(BriefingProfileShim::class.java).setup()
        assertEquals(ProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
