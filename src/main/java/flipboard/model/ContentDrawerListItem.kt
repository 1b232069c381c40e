package flipboard.model

/**
 * A row of the content drawer and the explore lists. itemType tells the kind of row: 1 a header,
 * 2 an account, 3 an item with children, 4 a section.
 */
interface ContentDrawerListItem {
    val isDisabled: Boolean
    val children: List<ContentDrawerListItem>?
    val description: String?
    val icon: String?
    val itemType: Int
    val name: String?
    val service: String?
    var title: String?
    val titleSuffix: String?
    val unreadCount: Int
    val isFolder: Boolean
    val isInvisible: Boolean
    val isVerified: Boolean

    fun hideImageURL(): Boolean

    fun setIsInvisible(invisible: Boolean)

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ACCOUNT = 2
        const val TYPE_FOLDER = 3
        const val TYPE_SECTION = 4
    }
}
