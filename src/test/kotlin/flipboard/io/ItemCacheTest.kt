package flipboard.io

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

/** D.md F1: a section's items are saved on disk and read back by the next section with its remote id. */
@RunWith(RobolectricTestRunner::class)
class ItemCacheTest {
    private fun section() = Section("sstream/f1", "topic", "F1", "flipboard", null, false)

    @Test
    fun savedItemsAreReadBackUntilTheSectionIsCleared() {
        StandIn.pointAppAtServer()
        val items = JsonUtils.fromJson("""[{"id":"a","type":"status","text":"one"},
            {"id":"g","type":"group","items":[{"id":"b"},{"id":"c"}]}]""", object : TypeToken<List<FeedItem>>() {})!!
        val saved = section().apply { setItems(items) }
        // As UserData saves a section it adds: limited to the config's item count.
        ItemCache.saveItems(saved, true)

        val reopened = section().apply { loadCachedItems() }
        assertEquals(listOf("a", "g"), reopened.items.map { it.id })
        assertEquals(listOf("b", "c"), reopened.items[1].items.map { it.id })
        ItemCache.clearSection(reopened)
        assertTrue(ItemCache.readItems(section()).isEmpty())
    }
}
