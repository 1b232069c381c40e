package flipboard.gui.section

import analytics.UsageEvents
import android.os.SystemClock
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * Counts what happens while a section is shown (pages flipped, items tapped and opened, items
 * and packages seen, ads placed, time spent) and reports it: each item and package once when it
 * is first seen, and the totals when the section's session ends.
 */
class SectionViewUsageTracker @JvmOverloads constructor(
    private val inHomeCarousel: Boolean,
    private val parentSection: Section? = null,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
) {
    var pageCount: Int = 0
    var itemClickCount: Int = 0
    var itemsOpened: Int = 0

    /** Milliseconds spent in the section, including time reported back by screens opened from it. */
    var timeSpent: Long = 0

    private var adsPlaced = 0
    private var resumedAt = -1L
    private val viewedItemIds = HashSet<String>()
    private val shownPackageIds = HashSet<String>()

    /** True from startSession until endSession. */
    var isRunning: Boolean = false
        private set

    fun isTracking(): Boolean = isRunning

    private var filter: UsageEvent.Filter? = null
    private var endReached = false

    /** The filter the section is shown with, reported when the session ends. */
    fun setFilter(filter: UsageEvent.Filter?) {
        this.filter = filter
    }

    /** Whether the end of the feed has been shown, reported when the session ends. */
    fun setEndReached(endReached: Boolean) {
        this.endReached = endReached
    }

    /** Reports the session's totals and ends it; the next activation starts a new session. */
    fun submitUsage(section: Section, navFrom: String) = endSession(section, navFrom)

    fun startSession(section: Section, navFrom: String) {
        pageCount = 0
        itemClickCount = 0
        itemsOpened = 0
        timeSpent = 0
        adsPlaced = 0
        viewedItemIds.clear()
        endReached = false
        shownPackageIds.clear()
        resumedAt = SystemClock.elapsedRealtime()
        isRunning = true
        val event = UsageEvents.createForSection(EventCategory.section, EventAction.enter, section)
        event.set(CommonEventData.nav_from, navFrom)
        navFromSection?.let { event.set(CommonEventData.referring_section_id, it.remoteId) }
        navFromItem?.let { event.set(CommonEventData.item_id, it.id) }
        parentSection?.let { event.set("parent_section_id", it.remoteId) }
        event.set("in_home_carousel", inHomeCarousel)
        event.submit()
    }

    fun endSession(section: Section, navFrom: String) {
        pause()
        isRunning = false
        val event = UsageEvents.createForSection(EventCategory.section, EventAction.exit, section)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, timeSpent)
        event.set(CommonEventData.flip_count, pageCount)
        event.set(CommonEventData.tap_count, itemClickCount)
        event.set(CommonEventData.view_count, viewedItemIds.size)
        event.set(CommonEventData.number_items, itemsOpened)
        event.set("ads_placed", adsPlaced)
        filter?.let { event.set(CommonEventData.filter, it) }
        event.set("end_reached", endReached)
        parentSection?.let { event.set("parent_section_id", it.remoteId) }
        event.submit()
    }

    /** Stops the clock while the screen is in the background. */
    fun pause() {
        if (resumedAt >= 0) {
            timeSpent += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = -1L
        }
    }

    fun resume() {
        if (resumedAt < 0) {
            resumedAt = SystemClock.elapsedRealtime()
        }
    }

    fun logAdPlaced(ad: Ad) {
        adsPlaced++
    }

    /** Reports the items not seen before in this session, seen the way [method] names. */
    fun trackItemsViewed(items: List<FeedItem>, section: Section?, method: String) = trackView(items, null, section, method)

    fun trackVisibleItems(items: List<FeedItem>, section: Section?, method: String) = trackItemsViewed(items, section, method)

    fun trackView(items: List<FeedItem>, parentGroup: FeedItem?, section: Section?, method: String) {
        for (item in items) {
            val id = item.id ?: continue
            if (viewedItemIds.add(id)) {
                val event = UsageEvents.createForItem(EventCategory.item, EventAction.viewed, section, item, item.service, -1)
                event.set(CommonEventData.method, method)
                parentGroup?.let { event.set(CommonEventData.franchise_id, it.id) }
                event.submit()
            }
        }
    }

    fun trackRoundUpItemsViewed(items: List<FeedItem>) {
        for (item in items) {
            val id = item.id ?: continue
            if (viewedItemIds.add(id)) {
                val event = UsageEvents.createForItem(EventCategory.item, EventAction.viewed, null, item, item.service, -1)
                event.set(CommonEventData.display_style, UsageEvent.DisplayStyle.story_roundup)
                event.submit()
            }
        }
    }

    /** The items of a package's carousel that came into view. */
    fun trackVisibleItems(items: List<FeedItem>, franchiseItem: FeedItem) = trackView(items, franchiseItem, null, "pageboxCarousel")

    fun trackCarouselItems(items: List<FeedItem>, franchiseItem: FeedItem) = trackVisibleItems(items, franchiseItem)

    /** Reports a package (pagebox) of [pageboxType] the first time it is shown in this session. */
    fun trackItemShown(section: Section, item: FeedItem, pageboxType: String, pageboxId: String, insertIndex: Int) {
        val key = item.id ?: pageboxId
        if (shownPackageIds.add(key)) {
            val event = UsageEvents.createForSection(EventCategory.section, EventAction.pagebox_display, section)
            event.set(CommonEventData.type, pageboxType)
            event.set(CommonEventData.target_id, pageboxId)
            event.set(CommonEventData.page_num, insertIndex)
            event.submit()
        }
    }

    fun trackPackageDisplayed(section: Section, item: FeedItem, pageboxType: String, pageboxId: String, insertIndex: Int) =
        trackItemShown(section, item, pageboxType, pageboxId, insertIndex)

    fun trackPageboxCarousel(section: Section, item: FeedItem, pageboxType: String, pageboxId: String, insertIndex: Int) =
        trackItemShown(section, item, pageboxType, pageboxId, insertIndex)

    companion object {
        /** Time spent for a section outside its own pages, such as in an item opened from it. */
        val timeSpentBus = EventBus<SectionTimeSpent>()

        @JvmStatic
        fun timeSpentEvents(): Observable<SectionTimeSpent> = timeSpentBus.events()
    }
}
