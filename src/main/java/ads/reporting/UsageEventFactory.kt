package ads.reporting

import com.flipboard.data.models.Magazine
import flipboard.io.MagazineTimestampStore
import android.content.Context
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataMethod
import flipboard.toolbox.usage.UsageEvent.EventDataType
import text.ColorUtils
import ads2.AppRestarter
import analytics.UsageEvents

object UsageEventFactory {
    /** Logs that a prompt of [type] was shown, with the reason ([method]) it was shown. */
    fun trackPromptShown(type: EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.display, EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
            .submit()
    }

    /** Logs that the user went on from a prompt of [type] shown for [method]. */
    fun trackPromptAccepted(type: EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.tap_action, EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
            .submit()
    }

    /**
     * Builds the event without submitting it. The ad metric below is logged at build time, even if
     * the caller never submits.
     */
    fun buildFlipEvent(magazine: Magazine, isNavFromItemPromoted: Boolean, referUrl: String?, section: Section?, feedItem: FeedItem, navFrom: String, hasCaption: Boolean, mentionsSize: Int): UsageEvent {
        val eventAction = EventAction.flip
        val eventCategory = EventCategory.item
        val event = UsageEvents.createForItem(eventCategory, eventAction, section, feedItem, null, -1)
        // The remote id is sent in encoded form, not raw.
        val magazineId = AppRestarter.encodeMagazineId(magazine.remoteId)
        val type =
            if (magazine.isPrivate) EventDataType.private_mag else EventDataType.public_mag
        event.set(CommonEventData.type, type)
        event.set(CommonEventData.magazine_name, magazine.title)
        // A missing category is sent as an empty string.
        event.set(CommonEventData.magazine_category, magazine.category ?: "")
        event.set(CommonEventData.magazine_id, magazineId)
        event.set(CommonEventData.refer_url, referUrl)
        val method =
            if (hasCaption) EventDataMethod.with_caption else EventDataMethod.without_caption
        event.set(CommonEventData.method, method)

        // `promoted` is set only when true, and is left out otherwise.
        if (isNavFromItemPromoted || feedItem.isPromoted) {
            event.set(CommonEventData.promoted, true)
        }
        if (feedItem.isSection && feedItem.section != null) {
            event.set(CommonEventData.target_id, feedItem.section.remoteid)
        }
        // `number_items` counts the user's sections, not items in this magazine.
        val sections = FlipboardManager.instance.user.sections
        val numberItems = sections.size
        event.set(CommonEventData.number_items, numberItems)
        // `tap_count` carries the number of mentions.
        event.set(CommonEventData.tap_count, mentionsSize)
        event.set(CommonEventData.nav_from, navFrom)

        val metricValues = feedItem.adMetricValues
        metricValues?.also {
            AdManager.logSimpleAdMetric(
                metricValues.flip,
                feedItem.flintAd, true, false
            )
        }

        // Only default magazines get a type, built from "default_" and the title.
        if (magazine.isDefault) {
            val magazineType = ColorUtils.prefixed("default_", magazine.title)
            event.set(CommonEventData.magazine_type, magazineType)
        }

        return event
    }

    /** An item event with the section's and item's fields, [service] being the item's partner. */
    fun create(category: EventCategory, action: EventAction, section: Section?, item: FeedItem, service: String?): UsageEvent = UsageEvents.createForItem(category, action, section, item, service, -1)

    /**
     * The start of a flip compose, for [item] when given, else for [section], opened from
     * [navFrom]. With neither, the event carries only the action and where it came from.
     */
    fun createSectionEvent(section: Section?, item: FeedItem?, navFrom: String): UsageEvent {
        val event = when {
            item != null -> UsageEvents.createForItem(EventCategory.item, EventAction.compose, section, item, item.service, -1)
            section != null -> UsageEvents.createForSection(EventCategory.item, EventAction.compose, section)
            else -> UsageEvent.create(EventAction.compose, EventCategory.item)
        }
        return event.set(CommonEventData.nav_from, navFrom)
    }

    fun createEvent(section: Section?, item: FeedItem?, navFrom: String): UsageEvent = createSectionEvent(section, item, navFrom)

    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent = createUsageEvent(category, action, section)

    fun create(section: Section?, item: FeedItem?, navFrom: String): UsageEvent = createSectionEvent(section, item, navFrom)

    /**
     * An item event as the item screen logs it: the item's and section's fields, where the user
     * came from, the referring url, the carousel position as the page (left out when negative) and
     * `promoted` when the item was promoted. The caller may change category and action.
     */
    fun createItemEvent(item: FeedItem, section: Section?, navFrom: String?, referUrl: String?, carouselPosition: Int, isPromoted: Boolean): UsageEvent {
        val event = UsageEvents.createForItem(EventCategory.item, EventAction.viewed, section, item, item.service, carouselPosition)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.refer_url, referUrl)
        if (isPromoted || item.isPromoted) {
            event.set(CommonEventData.promoted, true)
        }
        return event
    }

    /** The item was opened: an enter event on it, with the app or page that sent the user ([source]). */
    fun logItemOpened(item: FeedItem, section: Section?, navFrom: String?, referUrl: String?, source: String?, carouselPosition: Int, isPromoted: Boolean) {
        val event = createItemEvent(item, section, navFrom, referUrl, carouselPosition, isPromoted)
        event.event_action = EventAction.enter
        event.set(CommonEventData.source, source)
        event.submit()
    }

    /**
     * The item was read: a viewed event with the view and tap counts, the reading time, and the
     * reader mode as its type when it was on. [firstView] tells whether the item is viewed for the
     * first time on this screen; later reports of the same screen count no new view.
     */
    fun submitItemViewed(item: FeedItem, section: Section?, firstView: Boolean, viewCount: Int, tapCount: Int, timeSpent: Long, navFrom: String?, referUrl: String?, readerMode: Boolean, carouselPosition: Int, isPromoted: Boolean) {
        val event = createItemEvent(item, section, navFrom, referUrl, carouselPosition, isPromoted)
        event.set(CommonEventData.view_count, if (firstView) viewCount else 0)
        event.set(CommonEventData.tap_count, tapCount)
        event.set(CommonEventData.time_spent, timeSpent)
        if (readerMode) {
            event.set(CommonEventData.type, EventDataType.reader_mode)
        }
        event.submit()
    }

    /** An item opened from the home screen widget: an enter event of the widget category. */
    fun logWidgetItemOpened(intent: android.content.Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        UsageEvent.create(EventAction.enter, EventCategory.widget)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.item_type, item?.type)
            .set(CommonEventData.url, item?.sourceURL ?: intent.getStringExtra("detail_open_url"))
            .set(CommonEventData.nav_from, UsageEvent.NAV_FROM_WIDGET)
            .submit()
    }

    /** A flip of a bare url (no item of a feed) from [navFrom]. */
    fun createUrlFlipEvent(section: Section?, referUrl: String?, navFrom: String): UsageEvent {
        val event = if (section != null) UsageEvents.createForSection(EventCategory.item, EventAction.flip, section) else UsageEvent.create(EventAction.flip, EventCategory.item)
        event.set(CommonEventData.refer_url, referUrl)
        event.set(CommonEventData.nav_from, navFrom)
        return event
    }

    /**
     * `number_items` is the user's section count at the moment of logging.
     */
    /** A tap on [item] of [section], the [index]-th item of the group it is shown in. */
    fun trackItemTap(section: Section?, item: FeedItem, index: Int) =
        create(EventCategory.item, EventAction.tap, section, item, item.service).set(CommonEventData.page_num, index).submit()

    fun logGalleNex(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        UsageEvent.create(EventAction.tap_create, EventCategory.magazine).apply {
            set(CommonEventData.section_id, sectionId)
            set(CommonEventData.target_id, rootTopicId)
            set(CommonEventData.number_items, FlipboardManager.instance.user.sections.size)
            set(CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /** A section event, returned unsent. */
    fun createUsageEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent = UsageEvents.createForSection(category, action, section)

    /**
     * A click on an ad. A null ad still submits the event, without the ad's ids.
     */
    @JvmStatic
    fun submitAdClick(ad: Ad?) {
        val event = UsageEvent.create(EventAction.click, EventCategory.ad)
        if (ad != null) {
            setAdData(event, ad)
        }
        event.submit()
    }

    /**
     * An impression, skip or unplaced report for an ad. The impression value the ad server sent
     * goes along with the event type.
     */
    @JvmStatic
    fun submitAdImpression(ad: Ad, impressionValue: String, eventType: AdManager.AdEventType, @Suppress("UNUSED_PARAMETER") context: Context) {
        val event = UsageEvent.create(EventAction.display, EventCategory.ad)
        setAdData(event, ad)
        event.set(CommonEventData.imp_event, eventType.key)
        event.set(CommonEventData.imp_type, ad.impressionReason)
        event.set("impression_value", impressionValue)
        event.set(CommonEventData.page_num, ad.page)
        event.submit()
    }

    /**
     * The ad type a section or item opened from the ad reports as its referral; an item rebuilt
     * from that referral takes it back as its ad's type.
     */
    fun referralTypeFor(ad: Ad): String? = ad.ad_type

    private fun setAdData(event: UsageEvent, ad: Ad) {
        event.set(CommonEventData.ad_id, ad.ad_id)
        event.set(CommonEventData.ad_type, ad.ad_type)
        event.set(CommonEventData.ad_query_id, ad.query_id)
        event.set(CommonEventData.line_item_id, ad.lineItemId)
        event.set(CommonEventData.order_id, ad.orderId)
        event.set(CommonEventData.section_id, ad.sectionId)
        // Ads served through Google Ad Manager carry a custom-format ad on their item.
        val type = if (ad.item?.dfpNativeCustomTemplateAd != null) EventDataType.gam else EventDataType.flint
        event.set(CommonEventData.type, type)
    }

    /**
     * Convert a Flipboard Magazine to a Data Magazine
     */
    fun flipboard.model.Magazine.toDataMagazine(): Magazine? { return Magazine(
        title = this.title.orEmpty(),
        remoteId = this.remoteid ?: return null,
        service = this.service ?: return null,
        target = this.magazineTarget ?: return null,
        description = this.description.orEmpty(),
        imageURL = this.image?.smallURL ?: this.imageURL,
        dateCreated = this.magazineDateCreated,
        lastVisited = MagazineTimestampStore.getLastTime(this.magazineTarget),
        visibility = this.magazineVisibility?.key ?: return null,
        category = this.magazineCategory,
        isDefault = this.magazineIsDefault,
        userId = this.author?.userid ?: return null,
        exchange = this.exchange
    ) }
}
