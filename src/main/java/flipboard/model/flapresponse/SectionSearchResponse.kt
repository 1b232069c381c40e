package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

/**
 * One group of section search results, as the search stream sends it.
 */
class SectionSearchResponse(
    val searchResultItems: List<SearchResultItem> = emptyList()
)
