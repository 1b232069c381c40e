package flipboard.gui.section.item

import android.content.pm.ApplicationInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.flipToCard
import testing.openSection
import testing.openSettings
import testing.tapRow

/** B.md B42: with the server's "video" page template forced in the internal tools, a video shows on the "video" card, with its title and duration. */
@RunWith(RobolectricTestRunner::class)
class VideoItemViewTest {
    private fun pickTemplate(settings: flipboard.preference.FLPreferenceActivity, name: String) {
        settings.tapRow("Force section template (temporarily)")
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val index = (0 until picker.listView.adapter.count).first { picker.listView.adapter.getItem(it).toString() == name }
        picker.listView.performItemClick(null, index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun videoTemplateShowsTheVideoCard() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        await { FlipboardManager.instance.sectionPageTemplates.isNotEmpty() }
        val settings = openSettings()
        settings.tapRow("Tools")
        pickTemplate(settings, "video")
        try {
            val card = openSection("sstream/weekend").flipToCard("weekend-2") as VideoItemView
            assertEquals("How to fold a paper crane", card.findViewById<TextView>(R.id.item_video_title).text.toString())
            assertEquals("01:35", card.findViewById<TextView>(R.id.item_video_playback_duration).text.toString())
        } finally {
            pickTemplate(settings, "(Not forced)")
        }
    }
}
