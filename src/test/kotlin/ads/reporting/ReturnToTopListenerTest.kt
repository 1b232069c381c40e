package ads.reporting

import android.widget.Button
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import flipboard.space.TopicSpaceController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.next
import testing.views

/** D.md A5: Back deep in a home feed returns it to the top; the offer's Continue goes back to where the reader was. */
@RunWith(RobolectricTestRunner::class)
class ReturnToTopListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @Test
    fun backReturnsToTopAndContinueGoesBack() {
        // A feed long enough to read past the undo threshold (10 pages).
        val feed = stubserver.Section("sstream/a5", "Long read", "topic", "flipboard", null)
        synchronized(store) {
            feed.itemIds += store.sections.values.flatMap { it.itemIds }.take(30)
            store.sections[feed.remoteid] = feed
        }
        try {
            val manager = FlipboardManager.instance
            manager.markFirstLaunchDone()
            // A new user's cover stories join its sections in the background; followed sections go after them.
            await { manager.user.sections.isNotEmpty() }
            val section = manager.user.follow(manager.user.getSectionById("sstream/a5"), true, true, "toc", null, null)
            await { HomeSections.isOnHome(section) }
            Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "test")).setup()
            val home = next(HomeCarouselActivity::class.java)
            val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
            val carousel = pager.adapter as HomeCarouselAdapter
            await { (0 until carousel.count).any { carousel.getSectionAt(it)?.remoteId == "sstream/a5" } }
            val index = (0 until carousel.count).first { carousel.getSectionAt(it)?.remoteId == "sstream/a5" }
            pager.currentItem = index
            var page: TopicSpaceController? = null
            await { page = carousel.getPresenterAt(index) as? TopicSpaceController; page != null }
            var flip: FlipView? = null
            await { flip = views(page!!.getTopicSpaceView()).filterIsInstance<FlipView>().firstOrNull(); flip?.adapter != null }
            // Read on, page by page, until past page 10 (the feed loads more on the way).
            for (page in 1..11) {
                await { flip!!.adapter!!.count > page }
                flip!!.setCurrentPage(page, false)
            }

            home.onBackPressed()
            await { flip!!.currentPageIndex == 0 }
            var resume: Button? = null
            // The offer to continue is the server's user comm, a dialog.
            await { resume = ShadowDialog.getLatestDialog()?.let { d -> views(d.window!!.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == "Continue" && it.isShown } }; resume != null }
            resume!!.performClick()
            await { flip!!.currentPageIndex == 11 }
        } finally {
            synchronized(store) { store.sections.remove("sstream/a5") }
        }
    }
}
