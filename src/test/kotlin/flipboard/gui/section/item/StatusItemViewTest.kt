package flipboard.gui.section.item

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.FLTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.flipToCard
import testing.openSection
import testing.views

/** B.md B45: a status shows on a status card; the name it links opens that person's profile. B.md B5: the profile's header shows the person's handle, bio and followers. */
@RunWith(RobolectricTestRunner::class)
class StatusItemViewTest {
    @Test
    fun statusCardLinksItsAuthor() {
        val activity = openSection("sstream/weekend")
        val card = activity.flipToCard("weekend-5") as StatusItemView
        val text = card.findViewById<FLTextView>(R.id.status_text).text as Spanned
        assertEquals("Sam Ortiz: Anyone up for the Saturday book swap?", text.toString())
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Sam Ortiz", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(card)
        val profile = shadowOf(activity.application).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, profile.component!!.className)
        assertEquals("flipboard/user/1002", profile.getStringExtra("extra_section_id"))
        val page = Robolectric.buildActivity(SectionActivity::class.java, profile).setup().get()
        val followers = synchronized(StandIn.server.store) { StandIn.server.store.users.values.count { "flipboard/user/1002" in it.follows } }
        for (shown in listOf("@sam", "Reads everything about trains.", "$followers followers")) {
            await { views(page.window.decorView).any { it is TextView && it.isShown && it.text.toString() == shown } }
        }
    }
}
