package flipboard.model

/** The author of a magazine. */
class Author {
    @JvmField var userid: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
}
