package flipboard.gui.section.item

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.flipToCard
import testing.openSection

/** B.md B46: a linked section shows on a follow card (name, byline, description); its Follow button follows that section. */
@RunWith(RobolectricTestRunner::class)
class SectionLinkItemViewTest {
    @Test
    fun followCardFollowsTheLinkedSection() {
        val user = FlipboardManager.instance.user
        val card = openSection("sstream/weekend").flipToCard("weekend-6") as SectionLinkItemView
        assertEquals("Photo Club", card.findViewById<TextView>(R.id.section_link_name).text.toString())
        assertEquals("By Kim Nakamura", card.findViewById<TextView>(R.id.section_link_author).text.toString())
        assertEquals("A community for people who love pictures.", card.findViewById<TextView>(R.id.section_link_description).text.toString())
        card.findViewById<View>(R.id.follow_button).findViewById<View>(R.id.follow_button_internal).performClick()
        await { user.sections.any { it.remoteId == "flipboard/magazine/502" } }
        // left as it was for the next tests
        user.unsubscribeSection(user.getSectionById("flipboard/magazine/502"), false, "test", null, null)
    }
}
