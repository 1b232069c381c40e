package flipboard.model

/**
 * One result of a section search: a topic, magazine, profile or other section, or a keyword search.
 */
class SearchResultItem(
    val remoteid: Any? = null,
    val title: String? = null,
    val titleSuffix: String? = null,
    val description: String? = null,
    val feedType: String = "",
    val service: String? = null,
    val imageURL: String? = null,
    val isFavicon: Boolean = false,
    val userid: String? = null,
    val verifiedType: String? = null,
    val categoryList: String? = null,
    val categoryTitle: String = "",
    val categoryWeight: Float = 0f,
    val categoryListWeight: Float = 0f,
    val magazineAuthor: String? = null,
    val metricsDisplay: String? = null
) {
    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_STORY = "story"
        const val FEED_TYPE_KEYWORD_SEARCH = "keywordSearch"
    }
}
