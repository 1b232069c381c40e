package flipboard.gui.section

import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.openSectionFromLauncher
import testing.signInAsNewAccount
import testing.signOut
import testing.tap
import testing.views

/** B.md B23, B24, B25, B28, B39: a section read as flip pages on a tablet, from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SectionViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    private fun flipView(activity: SectionActivity) = views(activity.window.decorView).filterIsInstance<FlipView>().first()
    private fun pages(activity: SectionActivity) = flipView(activity).adapter as SectionPagerAdapter
    private fun shown(activity: SectionActivity, text: String) = views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }
    private fun currentPage(activity: SectionActivity): SectionPage {
        val flip = flipView(activity)
        var page: SectionPage? = null
        await { page = views(flip).filterIsInstance<SectionPage>().firstOrNull { it.group === pages(activity).getGroups()[flip.currentPageIndex] }; page != null }
        return page!!
    }

    /** A user's swipe along the flip view, from [from] to [to] px. */
    private fun swipe(flip: View, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        val y = flip.height / 2f
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0))
        for (i in 1..10) flip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0))
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0))
    }

    /** B23: pages come from the server; flipping to the end loads the next server page; a pull past the first page refreshes. */
    @Test
    fun flipsLoadsMoreAndRefreshes() {
        // A feed longer than one server page (the app asks for 10 items first), and than the pages that the app may load
        // ahead before the reader flips (one load-more seen), so that the flip to the end still has a page to load.
        val feed = stubserver.Section("sstream/b23", "Everything", "topic", "flipboard", null)
        synchronized(store) {
            feed.itemIds += store.sections.values.flatMap { it.itemIds }.take(40)
            store.sections[feed.remoteid] = feed
        }
        try {
            val activity = openSectionFromLauncher("sstream/b23")
            val flip = flipView(activity)
            // The first fetch has ended before the flip: a load-more is asked for only then. The pages after the first
            // may wait for the reader's first flip (while the screen wasn't entered yet).
            await {
                if (pages(activity).count == 2 && flip.currentPageIndex == 0) flip.setCurrentPage(1, false)
                activity.section.items.size >= 10 && pages(activity).count > 2 && !activity.section.isFetching
            }
            val firstCount = pages(activity).count
            val firstItems = activity.section.items.size
            // The reader flips on to the last page until the next server page comes.
            await {
                if (flip.currentPageIndex < pages(activity).count - 1) flip.setCurrentPage(pages(activity).count - 1, false)
                activity.section.items.size > firstItems && pages(activity).count > firstCount && !activity.section.isFetching
            }

            // A new story reaches the server; the user pulls the first page down.
            val breaking = store.items["news-2"]!!.deepCopy().apply {
                addProperty("id", "b23-new"); addProperty("socialActivityId", "flap-b23-new")
                addProperty("title", "Breaking: river park opens early"); addProperty("sourceURL", "https://dailyledger.example/b23-new")
            }
            synchronized(store) { store.items["b23-new"] = breaking; feed.itemIds.add(0, "b23-new") }
            flip.setCurrentPage(0, false)
            swipe(flip, 100f, 1100f)
            await { activity.section.items.any { it.id == "b23-new" } }
            await { pages(activity).getGroups().flatMap { it.items }.any { it.id == "b23-new" } }
        } finally {
            synchronized(store) { store.sections.remove("sstream/b23"); store.items.remove("b23-new") }
        }
    }

    /** B24: the toolbar's "to top" returns to the first page; "flip into magazine" opens the flip composer on the section's web page; "unfollow" takes the section off the user's list. */
    @Test
    fun toolbarToTopAndUnfollow() {
        val user = FlipboardManager.instance.user
        val activity = openSectionFromLauncher("sstream/science")
        // A new user's cover stories join its sections in the background; followed sections go after them.
        await { user.sections.isNotEmpty() }
        user.follow(activity.section, true, true, "test", null, null)
        val flip = flipView(activity)
        await { pages(activity).count > 2 }
        flip.setCurrentPage(2, false)
        val toolbar = views(currentPage(activity)).filterIsInstance<FLToolbar>().first()
        toolbar.menu.performIdentifierAction(R.id.section_to_top, 0)
        await { flip.currentPageIndex == 0 }
        toolbar.menu.performIdentifierAction(R.id.section_flip_into, 0)
        val composer = shadowOf(app).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, composer.component!!.className)
        assertEquals("${StandIn.server.baseUrl}section/sstream/science", composer.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(activity.section.isFollowing)
        views(currentPage(activity)).filterIsInstance<FLToolbar>().first().menu.performIdentifierAction(R.id.section_unfollow, 0)
        await { !activity.section.isFollowing }
        assertFalse(user.sections.any { it.remoteId == "sstream/science" })
    }

    /** B25 and B39: a tapped story opens where the app sends it (posts in the browser, videos and images in the item screen); a story from its related feed is placed on the next page. */
    @Test
    fun tappedItemOpensAndRelatedStoryFollows() {
        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf("insert_similar_article_delay_seconds" to 0))
        try {
            val activity = openSectionFromLauncher("sstream/news")
            fun card(id: String): View {
                await { pages(activity).getGroups().any { g -> g.items.any { it.id == id } } }
                flipView(activity).setCurrentPage(pages(activity).getGroups().indexOfFirst { g -> g.items.any { it.id == id } }, false)
                var card: View? = null
                await { card = views(flipView(activity)).firstOrNull { (it.tag as? FeedItem)?.id == id && it.hasOnClickListeners() }; card != null }
                return card!!
            }
            card("news-5").performClick()
            val video = shadowOf(app).nextStartedActivity
            assertEquals(DetailActivity::class.java.name, video.component!!.className)
            assertEquals("news-5", video.getStringExtra("extra_current_item"))
            assertEquals("sstream/news", video.getStringExtra("extra_section_id"))

            card("news-3").performClick()
            assertEquals("news-3", shadowOf(app).nextStartedActivity.getStringExtra("extra_current_item"))

            card("news-1").performClick()
            val post = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, post.action)
            assertEquals("https://dailyledger.example/news/city-council-approves-new-riverside-park", post.dataString)
            // The related story gets the page right after the tapped one.
            await {
                val groups = pages(activity).getGroups()
                val tapped = groups.indexOfFirst { g -> g.items.any { it.id == "news-1" } }
                groups.getOrNull(tapped + 1)?.items?.any { it.title == "Lantern festival lights up the old harbour" } == true
            }
        } finally {
            config.setDefaultsAsync(mapOf("insert_similar_article_delay_seconds" to ""))
        }
    }

    /** B28: the masthead opens the section's info sheet with its title and follower count; a followed section's button shows its followed state, and the reader counts among its followers. */
    @Test
    fun mastheadOpensSectionInfo() {
        val reader = signInAsNewAccount("Lee Park")
        try {
            val activity = openSectionFromLauncher("sstream/travel")
            var sheet = openInfoSheet(activity)
            await { sheet.findViewById<TextView>(R.id.section_content_guide_header_title).text.toString() == "#Travel" }
            var followers = sheet.findViewById<TextView>(R.id.section_content_guide_header_description)
            await { " follower" in followers.text }
            val before = followers.text.toString().substringBefore(' ').toInt()
            // Followed, the sheet's button shows the followed state; the topic, on the reader's home, counts one more follower
            FlipboardManager.instance.user.follow(activity.section, true, true, "test", null, null)
            val following = sheet.findViewById<ImageView>(R.id.following_button_internal)
            await { following.isShown && following.width > 0 }
            await { synchronized(store) { "sstream/travel" in reader.homeSections } }
            sheet = openInfoSheet(openSectionFromLauncher("sstream/travel"))
            followers = sheet.findViewById(R.id.section_content_guide_header_description)
            await { followers.text.startsWith("${before + 1} follower") }
        } finally {
            signOut()
        }
    }

    /** Taps the drop arrow beside the section's masthead title: its info sheet. */
    private fun openInfoSheet(activity: SectionActivity): Dialog {
        var title: View? = null
        await { title = views(flipView(activity)).firstOrNull { it.id == R.id.header_title && it.isShown }; title != null }
        tap((title!!.parent as View).findViewById(R.id.header_drop_arrow))
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }
}
