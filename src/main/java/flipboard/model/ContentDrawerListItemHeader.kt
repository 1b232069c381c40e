package flipboard.model

/**
 * A header row of the content drawer, with an optional description under its title.
 */
open class ContentDrawerListItemHeader(
    override var title: String?,
    override val description: String?
) : ContentDrawerListItem {
    override val isDisabled: Boolean
        get() = false
    override val children: List<ContentDrawerListItem>?
        get() = null
    override val icon: String?
        get() = null
    override val itemType: Int
        get() = ContentDrawerListItem.TYPE_HEADER
    override val name: String?
        get() = title
    override val service: String?
        get() = null
    override val titleSuffix: String?
        get() = null
    override val unreadCount: Int
        get() = 0
    override val isFolder: Boolean
        get() = false
    override var isInvisible: Boolean = false
        protected set
    override val isVerified: Boolean
        get() = false

    override fun hideImageURL(): Boolean = false

    override fun setIsInvisible(invisible: Boolean) {
        isInvisible = invisible
    }
}
