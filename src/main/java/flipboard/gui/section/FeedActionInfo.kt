/*
 * Models the target of a feed action as an item, a URL or a section, each carrying an optional
 * topic name.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Subclasses pass their optional topic to this shared base property.
 */
sealed class FeedActionInfo(val topicName: String?) {
    class ItemInfo(
        val item: FeedItem,
        val externalServiceId: String? = null,
        topicName: String? = null
    ) : FeedActionInfo(topicName)

    class UrlInfo(val url: String, topicName: String? = null) : FeedActionInfo(topicName)
    class SectionInfo(val section: Section, topicName: String? = null) :
        FeedActionInfo(topicName)
}
