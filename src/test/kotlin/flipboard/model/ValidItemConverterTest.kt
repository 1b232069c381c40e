package flipboard.model

import app.feed.GroupItem
import app.feed.ImageItem
import app.feed.StatusItem
import app.feed.VideoItem
import app.feed.YoutubeVideoItem
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D.md I1: feed items become typed view models by type; items missing what their type needs are dropped. */
@RunWith(RobolectricTestRunner::class)
class ValidItemConverterTest {
    private val url = "\"sourceURL\":\"https://n.example/a\",\"webUrl\":\"https://n.example/w\""

    @Test
    fun feedItemsBecomeTypedItems() {
        val items = JsonUtils.fromJson("""[{"id":"g","type":"group","title":"Top","items":[
            {"id":"s","type":"status","text":"hello"},
            {"id":"i","type":"image",$url,"image":{"mediumURL":"https://n.example/i.png"}},
            {"type":"status","text":"no id"}]},
            {"id":"v","type":"video",$url,"videoUrl":"https://n.example/v.mp4"},
            {"id":"y","type":"video",$url,"title":"Clip","sourceDomain":"youtube.com"},
            {"id":"p","type":"post",$url,"title":" "}]""", object : TypeToken<List<FeedItem>>() {})!!

        val group = items[0].toValidItem() as GroupItem
        assertEquals(listOf(StatusItem::class, ImageItem::class), group.items.map { it::class })
        assertTrue(group.items.all { it.isInGroup })
        assertNull((items[1].toValidItem() as VideoItem).duration)
        assertTrue(items[2].toValidItem() is YoutubeVideoItem)
        assertNull(items[3].toValidItem())
    }
}
