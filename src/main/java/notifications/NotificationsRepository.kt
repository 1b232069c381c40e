package notifications

import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.service.UnreadCountsChangedEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one section per [NotificationTab] (the tab's notifications feed), the state each page
 * renders, and the user's unread notification counts as the server last sent them.
 */
class NotificationsRepository private constructor() {

    private val sections = ConcurrentHashMap<NotificationTab, Section>()

    private val stateFlows: Map<NotificationTab, MutableStateFlow<SectionState>> =
            NotificationTab.values().associateWith { MutableStateFlow(SectionState(null, false)) }

    /**
     * Unread counts keyed as the server sends them (by service, e.g. "flipboard").
     */
    private val unreadCounts = ConcurrentHashMap<String, Int>()

    /**
     * The sum of all unread counts.
     */
    val unreadTotal: Int
        get() = unreadCounts.values.sum()

    fun getStateFlow(tab: NotificationTab): StateFlow<SectionState> = stateFlows.getValue(tab)

    /**
     * The tab's section, made on first use with the tab's feed id.
     */
    fun getSection(tab: NotificationTab): Section =
            sections.getOrPut(tab) { createSection(tab) }

    /**
     * The section of the tab whose feed id (in either spelling, with or without "auth/") is
     * [remoteId]; null when no tab has that feed id.
     */
    fun getSection(remoteId: String): Section? =
            NotificationTab.values()
                    .find { Section.remoteIdsMatch(it.feedId, remoteId) || Section.remoteIdsMatch(it.alternativeFeedId, remoteId) }
                    ?.let { getSection(it) }

    /**
     * Fetches the tab's feed again. [wasAutoRefresh] tells a refresh the app starts (a page being
     * bound) from one the user asked for (pull to refresh). Returns false when no fetch was
     * started (the section is already updating, or an automatic refresh is not allowed now).
     */
    fun refreshSection(tab: NotificationTab, wasAutoRefresh: Boolean = false): Boolean {
        val section = getSection(tab)
        val stateFlow = stateFlows.getValue(tab)
        stateFlow.value = SectionState(section, true)
        val started = FeedUpdater.refreshSection(section, wasAutoRefresh, false)
        if (!started) {
            stateFlow.value = SectionState(section, false)
        }
        return started
    }

    /**
     * The tab's notifications were seen: the unread count of the section's service is dropped
     * and listeners of the user's events are told the count changed.
     */
    fun clearSection(tab: NotificationTab) {
        val section = getSection(tab)
        if (unreadCounts.remove(section.getService()) != null) {
            UserData.eventBus.post(UnreadCountsChangedEvent(FlipboardManager.instance.user))
        }
    }

    /**
     * Replaces the unread counts with the ones the server sent; null clears them.
     */
    fun updateUnreadCounts(counts: Map<String, Int?>?) {
        unreadCounts.clear()
        counts?.forEach { (key, count) ->
            // The map comes from JSON, so a value may be null; it counts as no entry.
            if (count != null) {
                unreadCounts[key] = count
            }
        }
    }

    private fun createSection(tab: NotificationTab): Section {
        val title = FlipboardManager.instance.context.getString(tab.tabTitleResId)
        val section = Section(tab.feedId, null, title, Section.SERVICE_FLIPBOARD, null, false)
        // Each fetch's end (or failure) ends the page's refreshing state and hands it the items.
        section.getEvents().events()
                .filter { it.isTerminal() }
                .subscribe { stateFlows.getValue(tab).value = SectionState(section, false) }
        return section
    }

    companion object {
        @JvmStatic
        val instance: NotificationsRepository by lazy { NotificationsRepository() }
    }
}
