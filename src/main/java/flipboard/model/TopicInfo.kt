package flipboard.model

/**
 * A topic or board that can be picked: in the topic picker, the board list and as the topics
 * (subsections) of a board.
 */
open class TopicInfo(
    var remoteid: String = "",
    var title: String? = null,
    var isSelected: Boolean = false
) {
    var feedType: String? = null
    var service: String? = null
    var author: String? = null
    var followers: Long = 0
    var followersFormatted: String? = null
    var tileImage: Image? = null
    var customizationType: String? = null
    var subsections: List<TopicInfo>? = null

    val isTopic: Boolean
        get() = feedType == "topic"
}
