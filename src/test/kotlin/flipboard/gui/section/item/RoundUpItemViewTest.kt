package flipboard.gui.section.item

import android.widget.TextView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.flipToCard
import testing.openSection
import testing.views

/** B.md B48: a story with similar stories shows them in a row under it; a tap on one opens it. */
@RunWith(RobolectricTestRunner::class)
class RoundUpItemViewTest {
    @Test
    fun roundUpOpensASimilarStory() {
        val activity = openSection("sstream/weekend")
        val card = activity.flipToCard("weekend-9") as RoundUpItemView
        val similar = views(card).filter { it.id == R.id.similar_story_title }.map { it as TextView }
        assertEquals(listOf("The bakery that opens at five", "A tea room in the old station"), similar.map { it.text.toString() })
        (similar[1].parent as android.view.View).performClick()
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals("https://weekendpost.example/a-tea-room-in-the-old-station", opened.dataString)
    }
}
