package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent
import reactive.EventBus

/**
 * Holder for the event bus used to coordinate interactions between search components, and for
 * search usage tracking.
 */
object SearchEvents {
    /**
     * There is one bus for the whole process, shared by all search components. Whatever is posted
     * here reaches every subscriber, including each TypeaheadView.
     */
    val eventBus: EventBus<SearchEvent> = EventBus()

    /**
     * Only the action and category are recorded; no search fields are attached.
     */
    fun trackBarEntered() {
        val enter_bar_evt = UsageEvent.create(
            UsageEvent.EventAction.enter_bar,
            UsageEvent.EventCategory.search
        )
        enter_bar_evt.submit()
    }

    /**
     * Track when a list of results is received
     *
     * @param searchTerm Term being searched
     * @param userInput Text user had entered into search bar when selecting
     * @param numOfItems Number of items results returned
     * @param searchType Type of search
     * @param topResultOffered Top results offered in the search
     * @param navFrom location (feed, etc)
     * @param duration Time spent
     * @param success Success value of the search
     */
    fun trackResults(
        searchTerm: String,
        userInput: String,
        numOfItems: Int,
        searchType: String,
        topResultOffered: Int,
        navFrom: String,
        duration: Long,
        success: Int
    ) {
        val receive = UsageEvent.create(
            UsageEvent.EventAction.receive,
            UsageEvent.EventCategory.search
        )
        // Fields map onto generic usage keys: the user's typed text goes under item_why and the
        // search type under item_type.
        receive.set(UsageEvent.CommonEventData.search_term, searchTerm)
        receive.set(UsageEvent.CommonEventData.item_why, userInput)
        receive.set(UsageEvent.CommonEventData.number_items, numOfItems)
        receive.set(UsageEvent.CommonEventData.item_type, searchType)
        receive.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        receive.set(UsageEvent.CommonEventData.nav_from, navFrom)
        receive.set(UsageEvent.CommonEventData.time_spent, duration)
        receive.set(UsageEvent.CommonEventData.success, success)
        receive.submit()
    }

    /**
     * When user performs an interaction on an item but not select.  corresponds to
     * create(interact)
     *
     * @param searchTerm Term being searched
     * @param userInput Text user had entered into search bar when selecting
     * @param type Type of search item being impacted
     */
    fun trackInteract(searchTerm: String?, userInput: String?, type: String) {
        val interact = UsageEvent.create(
            UsageEvent.EventAction.interact,
            UsageEvent.EventCategory.search
        )
        // searchTerm and userInput may be null and are passed to set as they are.
        interact.set(UsageEvent.CommonEventData.search_term, searchTerm)
        interact.set(UsageEvent.CommonEventData.item_why, userInput)
        interact.set(UsageEvent.CommonEventData.type, type)
        interact.submit()
    }

    /**
     * When user navigates to an item
     *
     * @param searchTerm Term being searched
     * @param userInput Text user had entered into search bar when selecting
     * @param position Position of item in the scrollable list view
     * @param item The selected item itself - contains its feed type and remote id
     * @param topResultSelected Top results selected
     * @param navFrom location (feed, etc)
     * @param duration Time spent
     */
    fun trackNavigate(
        searchTerm: String,
        userInput: String,
        position: Int,
        item: SearchResultItem,
        topResultSelected: Int,
        navFrom: String,
        duration: Long
    ) {
        val navigate_evt = UsageEvent.create(
            UsageEvent.EventAction.navigate,
            UsageEvent.EventCategory.search
        )
        navigate_evt.set(UsageEvent.CommonEventData.search_term, searchTerm)
        navigate_evt.set(UsageEvent.CommonEventData.item_why, userInput)
        // The list position is stored under item_id and the item's remoteid under section_id.
        // Readers of navigate events must look there rather than at keys with matching names.
        navigate_evt.set(UsageEvent.CommonEventData.type, item.feedType)
        navigate_evt.set(UsageEvent.CommonEventData.item_id, position)
        navigate_evt.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        navigate_evt.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        navigate_evt.set(UsageEvent.CommonEventData.nav_from, navFrom)
        navigate_evt.set(UsageEvent.CommonEventData.time_spent, duration)
        navigate_evt.submit()
    }

    /**
     * Looking up a feed type not listed here returns null, so callers need a fallback label.
     */
    val feedTypeLabels: HashMap<String, String> = hashMapOf(
        SearchResultItem.FEED_TYPE_TOPIC to "topic",
        SearchResultItem.FEED_TYPE_PROFILE to "profile",
        SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    /**
     * Events that this and other search classes might want to be notified about.
     */
    sealed class SearchEvent {
        // Event classes are plain classes, not data classes, so two events with the same fields
        // are not equal. Subscribers must match on type, as the `when` in TypeaheadView does.
        class SearchOpened : SearchEvent()
        class SearchClosed : SearchEvent()
        class TypeaheadResults(
            val searchResultItems: List<SearchResultItem>,
            val query: String
        ) : SearchEvent()
    }
}
