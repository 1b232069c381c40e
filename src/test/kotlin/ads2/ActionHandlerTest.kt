package ads2

import android.content.Intent
import android.view.View
import app.feed.ContentItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.openSectionFromLauncher

/** D.md B10 (its hosts are the package feeds: tested at its entry in a started section screen): the section's actions open items and subsections and fetch from the server. */
@RunWith(RobolectricTestRunner::class)
class ActionHandlerTest {
    @Test
    fun opensItemsAndSubsectionsAndRefreshes() {
        val app = RuntimeEnvironment.getApplication()
        val store = StandIn.server.store
        val activity = openSectionFromLauncher("sstream/science")
        val section = activity.section
        await { section.items.any { it.id == "science-1" } }
        val handler = ActionHandler(activity, null, section, null, null, null, null, "layout", null)

        @Suppress("UNCHECKED_CAST")
        val post = section.items.first { it.id == "science-1" }.toValidItem() as ContentItem<FeedItem>
        handler.openItem(post, View(activity), "layout")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(section.items.first { it.id == "science-1" }.sourceURL, opened.dataString)

        val link: ValidSectionLink = FeedItem().apply { }.let { section.items.first().authorSectionLink!!.toValidSectionLink()!! }
        handler.openSubsection(link)
        val sub = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, sub.component!!.className)
        assertEquals(link.remoteId, sub.getStringExtra("extra_section_id"))

        // A profile count on a section that is no profile opens nothing.
        handler.onProfileMetricClicked("packageCount")
        assertNull(shadowOf(app).nextStartedActivity)
        // Nor does its follower count: no followers sheet shows.
        val sheet = ShadowDialog.getLatestDialog()
        handler.onProfileMetricClicked("follower")
        assertSame(sheet, ShadowDialog.getLatestDialog())

        val before = synchronized(store.requests) { store.requests.count { it.contains("/v1/users/updateFeed") } }
        handler.refreshSection()
        await { synchronized(store.requests) { store.requests.count { it.contains("/v1/users/updateFeed") } } > before }
    }
}
