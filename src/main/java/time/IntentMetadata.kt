package time

import android.content.Intent
import flipboard.json.JsonSerializer
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Carries a section and an item to another screen in its intent: the section by its remote id,
 * the item as JSON, since it may be nested in a group that the section does not list.
 */
object IntentMetadata {
    private const val EXTRA_SECTION_ID = "extra_metadata_section_id"
    private const val EXTRA_FEED_ITEM = "extra_metadata_feed_item"

    @JvmStatic
    fun putSection(intent: Intent, section: Section?) {
        intent.putExtra(EXTRA_SECTION_ID, section?.remoteId)
    }

    @JvmStatic
    fun putFeedItem(intent: Intent, item: FeedItem?) {
        intent.putExtra(EXTRA_FEED_ITEM, item?.let { JsonSerializer.toJson(it) })
    }

    @JvmStatic
    fun getSection(intent: Intent): Section? =
        intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.getSectionById(it) }

    @JvmStatic
    fun getFeedItem(intent: Intent): FeedItem? = JsonUtils.fromJson(intent.getStringExtra(EXTRA_FEED_ITEM), FeedItem::class.java)
}
