package tracking

import analytics.UsageEvents
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Usage events a section's pages send.
 */
object UsageTracking {

    /** A section event, returned unsent. */
    fun create(category: EventCategory, action: EventAction, section: Section): UsageEvent =
        UsageEvents.createForSection(category, action, section)

    /**
     * Reports where an ad was placed: the page it landed on, its number among the section's ads,
     * and how many pages later or earlier than asked it came ([drift]).
     */
    fun logAdPlacement(section: Section, placementIndex: Int, adIndex: Int, drift: Int, ad: Ad) {
        val event = create(EventCategory.ad, EventAction.ad_placement, section)
        event.set(CommonEventData.ad_id, ad.ad_id)
        event.set(CommonEventData.ad_type, ad.ad_type)
        event.set(CommonEventData.page_num, placementIndex)
        event.set("ad_index", adIndex)
        event.set("drift", drift)
        event.submit()
    }
}
