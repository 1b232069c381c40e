package flipboard.gui.section.item

import android.view.View
import android.widget.TextView
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.flipToCard
import testing.openSection

/** B.md B41: a post in a section shows on a post card (title, excerpt, publisher); its small attribution opens the post's comments. */
@RunWith(RobolectricTestRunner::class)
class ItemPostViewTest {
    @Test
    fun postCardShowsTheStoryAndOpensItsComments() {
        val activity = openSection("sstream/weekend")
        val card = activity.flipToCard("weekend-1") as ItemPostView
        assertEquals("Farmers market returns to the old square", card.findViewById<TextView>(R.id.item_post_title).text.toString())
        assertEquals("Farmers market returns to the old square. A short read from The Weekend Post.",
            card.findViewById<TextView>(R.id.item_post_excerpt).text.toString())
        card.findViewById<View>(R.id.item_post_attribution_small).performClick()
        val comments = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, comments.component!!.className)
        assertEquals("weekend-1", comments.getStringExtra("extra_current_item"))
    }
}
