package analytics

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Builds usage events that carry the standard fields of the section and item they are about.
 * The events are returned unsent; callers add their own fields and submit.
 */
object UsageEvents {

    /** A section event: the section's remote id, partner id and feed type. */
    fun createForSection(category: EventCategory, action: EventAction, section: Section): UsageEvent {
        return UsageEvent.create(action, category)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.partner_id, section.partnerId)
            .set(CommonEventData.type, section.feedType)
    }

    /**
     * An item event: the section fields (when a section is given), the item's id, type and url,
     * and [service] as the item's partner. A negative [pageNum] leaves the page out.
     */
    fun createForItem(category: EventCategory, action: EventAction, section: Section?, item: FeedItem, service: String?, pageNum: Int): UsageEvent {
        val event = if (section != null) createForSection(category, action, section) else UsageEvent.create(action, category)
        event.set(CommonEventData.item_id, item.id)
        event.set(CommonEventData.item_type, item.type)
        event.set(CommonEventData.url, item.sourceURL)
        event.set(CommonEventData.item_partner_id, service)
        if (pageNum >= 0) {
            event.set(CommonEventData.page_num, pageNum)
        }
        return event
    }
}
