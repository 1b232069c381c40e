package flipboard.model

/**
 * How a feed section shows its header and first items: the header's image, text and author, and
 * whether the first ten items are numbered.
 */
class NglFeedConfig(
    val headerImageURL: String? = null,
    val headerDescription: String? = null,
    val headerAuthorName: String? = null,
    val headerAuthorRemoteId: String? = null,
    val headerAuthorAvatarURL: String? = null,
    val hideHeaderBrackets: Boolean = false,
    val numberFirst10Items: Boolean = false
)
