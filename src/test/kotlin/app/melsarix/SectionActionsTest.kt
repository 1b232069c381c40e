package app.melsarix

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.tap
import testing.views

/** C.md J27: a home tile's menu offers "Remove from home"; once confirmed the section leaves home. */
@RunWith(RobolectricTestRunner::class)
class SectionActionsTest {
    @Test
    fun removeFromHomeAfterConfirm() {
        val app = RuntimeEnvironment.getApplication()
        val user = FlipboardManager.instance.user
        await { user.sections.isNotEmpty() } // the new user's cover stories come first
        val section = user.follow(user.getSectionById("sstream/j27"), true, true, "toc", null, null)
        await { HomeSections.isOnHome(section) }
        val home = Robolectric.buildActivity(TabletTocActivity::class.java, TabletTocActivity.openIntent(app, "toc", TabletTocActivity.TocAction.OPEN_TILES_PAGE)).setup().get()
        var options: View? = null
        await { options = views(home.window.decorView).firstOrNull { it.id == R.id.toc_grid_tile_options && it.isShown }; options != null }
        tap(options!!)
        val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().first()
        val remove = (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == app.getString(R.string.action_sheet_remove_from_home) }
        list.performItemClick(null, remove, 0)
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog != null }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !HomeSections.isOnHome(section) }
    }
}
