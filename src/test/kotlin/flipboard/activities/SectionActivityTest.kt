package flipboard.activities

import android.content.Intent
import android.widget.TextView
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.await
import testing.next
import testing.views
import toc.TocGridTile

/** A.md A13: a home tile opens its section full screen; the feed comes from the server, its title in the masthead. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SectionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun homeTileOpensTheSectionFeed() {
        val user = FlipboardManager.instance.user
        // A new user's cover stories join its sections in the background; followed sections go after them.
        await { user.sections.isNotEmpty() }
        val news = user.follow(user.getSectionById("sstream/news"), true, true, "toc", null, null)
        await { HomeSections.isOnHome(news) }
        val home = Robolectric.buildActivity(TabletTocActivity::class.java, TabletTocActivity.openIntent(app, "toc", TabletTocActivity.TocAction.OPEN_TILES_PAGE)).setup().get()
        var tile: TocGridTile? = null
        await { tile = views(home.window.decorView).filterIsInstance<TocGridTile>().firstOrNull { it.getSection()?.remoteId == "sstream/news" }; tile != null }
        tile!!.performClick()

        val section = next(SectionActivity::class.java)
        await { views(section.window.decorView).any { it is TextView && it.text.toString() == "City council approves new riverside park" } }
        assertEquals("News", views(section.window.decorView).filterIsInstance<TextView>().first { it.id == R.id.header_title }.text.toString())
    }

    /** Without a section id the screen refuses to open. */
    @Test(expected = IllegalArgumentException::class)
    fun noSectionIdThrows() {
        Robolectric.buildActivity(SectionActivity::class.java, Intent(app, SectionActivity::class.java)).setup()
    }
}
