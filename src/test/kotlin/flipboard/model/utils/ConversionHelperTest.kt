package flipboard.model.utils

import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D.md I2: sidebar feed items become magazines; feed items and sections become section links. */
@RunWith(RobolectricTestRunner::class)
class ConversionHelperTest {
    @Test
    fun feedItemsAndSectionsBecomeMagazinesAndSectionLinks() {
        val item = JsonUtils.fromJson("""{"remoteid":"flipboard/magazine/m1","title":"Trips","feedType":"magazine",
            "magazineVisibility":"public","authorDisplayName":"Dana","userid":"7",
            "image":{"mediumURL":"https://n.example/m.png","largeURL":"https://n.example/l.png"}}""", FeedItem::class.java)!!
        val magazine = ConversionHelper.feedItemListToMagazineList(listOf(item)).single()
        assertEquals(MagazineVisibility.publicMagazine, magazine.magazineVisibility)
        assertEquals("Dana", magazine.author.authorDisplayName)
        assertEquals("7", magazine.author.userid)

        val link = ConversionHelper.feedItemToFeedSectionLink(item)
        assertEquals(listOf("flipboard/magazine/m1", "magazine", "7", "https://n.example/m.png"),
            listOf(link.remoteid, link.type, link.userID, link.image.largeURL))
        val section = Section("sstream/news", "topic", "News", "flipboard", "https://n.example/s.png", false)
        assertEquals("https://n.example/s.png", ConversionHelper.sectionToFeedSectionLink(section, "topic").image.largeURL)
    }
}
