package flipboard.activities

import android.widget.ListView
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.views

/** A.md A19 (no caller in the app: tested at its entry): the gallery lists the server's page templates; a tap shows one's text. */
@RunWith(RobolectricTestRunner::class)
class DebugLayoutActivityTest {
    @Test
    fun galleryListsTheServersTemplatesAndShowsOnesText() {
        await { FlipboardManager.instance.sectionPageTemplates.isNotEmpty() }
        val gallery = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup().get()
        val list = gallery.findViewById<ListView>(R.id.settings_listview)
        ShadowLooper.idleMainLooper()
        val rows = (0 until list.adapter.count).map { i -> views(list.adapter.getView(i, null, list)).filterIsInstance<TextView>().map { it.text.toString() } }
        assertEquals(listOf("Name: fb", "Name: video"), rows.map { it.first() })
        assertTrue(rows.none { "Unavailable for pagination on this device" in it })
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        ShadowLooper.idleMainLooper()
        val detail = gallery.supportFragmentManager.fragments.last { it is TemplateDetailFragment }.view as TextView
        assertTrue(detail.text.toString(), detail.text.contains("\"name\": \"video\""))
    }
}
