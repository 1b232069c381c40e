package flipboard.model

/**
 * One category of search results (topics, magazines, people, stories, the top results), with the
 * query that fetches more of it when there are more.
 */
class SearchResultCategory(
    val category: String = "",
    val categoryTitle: String = "",
    val moreResult: String? = null,
    val searchResultItems: List<SearchResultItem> = emptyList()
)
