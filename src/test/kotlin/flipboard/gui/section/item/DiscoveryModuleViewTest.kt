package flipboard.gui.section.item

import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.flipToCard
import testing.openSection
import testing.views

/** B.md B47: a discovery module shows its suggested sections as tiles, a tap opens one; recommended magazines show as a carousel. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryModuleViewTest {
    @Test
    fun discoveryTilesOpenTheirSectionsAndMagazinesShowInACarousel() {
        val activity = openSection("sstream/weekend")
        val module = activity.flipToCard("weekend-7") as DiscoveryModuleCarousel
        assertEquals("More to explore", module.findViewById<TextView>(R.id.discovery_module_title_view).text.toString())
        val tiles = views(module).filterIsInstance<BaseTileView>()
        assertEquals(listOf("Science", "Photography", "Technology", "News"), tiles.map { it.titleView.text.toString() })
        tiles[0].performClick()
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("sstream/science", opened.getStringExtra("extra_section_id"))

        val magazines = activity.flipToCard("weekend-8") as MagazineRecCarouselView
        val titles = views(magazines).filter { it.id == R.id.package_franchise_carousel_item_title }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Morning Reads", "Photo Club"), titles)
    }
}
