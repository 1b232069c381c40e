package flipboard.model

/** A comment, like, share or membership on an item or a magazine, and who made it. */
class Commentary {
    var id: String? = null
    var type: String? = null
    var text: String? = null
    var dateCreated: Long = 0
    var userid: String? = null
    var service: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null
    var sectionLinks: List<FeedSectionLink> = emptyList()

    /** The link to the author's profile among the section links. */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks.firstOrNull { it.type == TYPE_AUTHOR }

    companion object {
        const val TYPE_AUTHOR = "author"
    }
}
