package flipboard.service

import flipboard.model.FeedItem

/**
 * Items from one fetch plus mutable flags tracking follow-up and end notification.
 */
internal class FetchState(
        val resultItems: MutableList<FeedItem>,
        var shouldFindNewTocItem: Boolean,
        /** Flag for whether this was notified as ending. */
        var notifiedFetchEnd: Boolean = false
)

/** The name FeedUpdater gives the state of a fetch. */
internal typealias SectionUpdateResults = FetchState
