package toc

import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await

/** A.md T1: the Following tab shows the followed sections as tiles; the search text filters them by title. */
@RunWith(RobolectricTestRunner::class)
class TocViewTest {
    @Test
    fun followingTabListsAndFiltersSections() {
        val app = RuntimeEnvironment.getApplication()
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        // Followed sections go after the cover stories, which join the user's sections in the background.
        await { manager.user.sections.isNotEmpty() }
        for (id in listOf("sstream/news", "sstream/travel")) {
            manager.user.addAndSubscribeSection(Section(id, "topic", id.substringAfter('/'), "flipboard", null, false), false, false, null, null, null)
        }
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val grid = home.findViewById<RecyclerView>(R.id.toc_recyclerview).adapter!!
        val all = grid.itemCount
        assertTrue(all >= 2)
        home.findViewById<EditText>(R.id.toc_search_bar).setText("trav")
        await { grid.itemCount == 1 }
        home.findViewById<EditText>(R.id.toc_search_bar).setText(" ")
        await { grid.itemCount == all }
    }
}
