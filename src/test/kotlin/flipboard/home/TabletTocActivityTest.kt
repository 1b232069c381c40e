package flipboard.home

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A.md H1: the first launch's last step opens the tablet home on its page of followed sections. */
@RunWith(RobolectricTestRunner::class)
class TabletTocActivityTest {
    @Test
    fun opensOnTheTilesPageWithAnAccountPlaceholder() {
        val app = RuntimeEnvironment.getApplication()
        val intent = TabletTocActivity.buildIntent(app, "firstlaunch", TabletTocActivity.TocAction.OPEN_TILES_PAGE)
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, intent).setup().get()
        assertEquals(TocPagerAdapter.tocIndex, toc.presenter.flipBoard.currentPageIndex)
        // The user has no account yet: the header invites one; the grid of sections sits below.
        assertEquals(app.getString(R.string.fl_account_edit_title), toc.findViewById<TextView>(R.id.toc_page_user_name).text.toString())
        assertNotNull(toc.findViewById<RecyclerView>(R.id.toc_recyclerview).adapter)
    }
}
