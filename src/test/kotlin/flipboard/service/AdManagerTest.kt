package flipboard.service

import android.view.View
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.item.FeedItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views
import flipboard.core.R

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val store = StandIn.server.store

    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
    }

    private fun queriesFor(feedId: String) = synchronized(store) { store.adQueries.filter { it["feed_id"] == feedId } }

    private fun tracked(event: String, queryId: String?) = synchronized(store) { "flint/track?event=$event&query_id=$queryId" in store.trackedUrls }

    /**
     * D.md S4, S5, A1: flipping a section asks the ad server for an ad with the page's targeting; the promoted story it
     * answers gets a page of its own, and landing on it and tapping it reach the server's tracking.
     */
    @Test
    fun feedAdIsRequestedPlacedCountedAndClicked() {
        startHome()
        val section = openSection("sstream/science")
        val flip = section.flipForwardTo { page -> page.items.any { it.flintAd != null } }
        val query = queriesFor("sstream/science").last()
        assertTrue(query["cust_params"]!!, query["cust_params"]!!.contains("ad_position="))
        val ad = views(flip).filterIsInstance<FeedItemView>().first { (it as View).isShown && it.item?.flintAd != null }
        assertEquals("Sponsored: Astronomers map a nearby stellar nursery", ad.item.title)
        assertEquals("Sponsored", (ad as View).findViewById<TextView>(R.id.item_post_promoted).text.toString())
        val queryId = query["query_id"]
        await { tracked("impression", queryId) }
        var tappable: View = ad as View
        while (!tappable.hasOnClickListeners()) tappable = tappable.parent as View
        tappable.performClick()
        await { tracked("click", queryId) }
    }

    /** D.md S6: the developer's ad override, typed into its dialog, goes with the next ad request; "no-ad" places none. */
    @Test
    fun adOverrideDialogGoesWithTheRequest() {
        val home = startHome()
        var changed = false
        FlintOverrides.showAdOverrideDialog(home) { changed = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText("  no-ad ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { changed }
        // The server's query log holds earlier tests' queries too: this one is the next for the section.
        val earlier = queriesFor("sstream/travel").size
        val flip = openSection("sstream/travel").flipForwardTo { it.pageType == Group.GroupKind.NO_CONTENT }
        await { queriesFor("sstream/travel").size > earlier }
        assertEquals("no-ad", queriesFor("sstream/travel").last()["ad_override"])
        assertTrue((flip.adapter as SectionPagerAdapter).getGroups().none { page -> page.items.any { it.flintAd != null } })
    }
}
