package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ArticleOpener
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import testing.next
import testing.views

/** A.md A20 (no caller in the app: at its entry under a playing video): more videos from a section; a tap plays one. */
@RunWith(RobolectricTestRunner::class)
class MoreVideosViewTest {
    @Test
    fun moreVideosListsPlayableVideosAndOpensOne() {
        val app = RuntimeEnvironment.getApplication()
        NewsStory.onHome()
        val user = FlipboardManager.instance.user
        val news = user.getSectionById("sstream/news")
        val playing = news.findItemById("news-5")
        val player = Robolectric.buildActivity(DetailActivity::class.java, ArticleOpener.buildItemIntent(app, "news-5", "sstream/news", "test", false)).setup().get()
        val content = player.findViewById<ViewGroup>(android.R.id.content)
        fun texts(v: ViewGroup) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
        // The News video is the last one there: its info, the header, and a "no more videos" row
        val own = MoreVideosView(player, news, null, "test", playing)
        content.addView(own.recyclerView)
        own.bindSection()
        await { own.recyclerView.adapter!!.itemCount == 3 && texts(own.recyclerView).contains(app.getString(R.string.more_from_section_format, "News")) }
        assertEquals(playing.title, (views(own.recyclerView).first { it.id == R.id.tv_video_title } as TextView).text.toString())
        // Technology's feed, loaded from the server: its playable video is listed, and a tap plays it
        val more = MoreVideosView(player, news, user.getSectionById("sstream/technology"), "test", playing)
        content.removeAllViews()
        content.addView(more.recyclerView)
        more.bindSection()
        var row: TextView? = null
        await { row = views(more.recyclerView).firstOrNull { it.id == R.id.tv_player_item_video_title } as TextView?; row != null }
        assertEquals("Small satellites, big data", row!!.text.toString())
        var tappable: View = row!!
        while (!tappable.hasOnClickListeners()) tappable = tappable.parent as View
        tappable.performClick()
        assertEquals("technology-5", next(DetailActivity::class.java).intent.getStringExtra("extra_current_item"))
    }
}
