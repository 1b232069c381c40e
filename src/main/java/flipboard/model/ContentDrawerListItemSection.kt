package flipboard.model

/**
 * A section row of the content drawer and the explore lists; opening it opens the section remoteid.
 */
open class ContentDrawerListItemSection : ContentDrawerListItem {
    var remoteid: Any? = null
    override var title: String? = null
    override var description: String? = null
    override var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
    var verified: Boolean = false
    @Transient
    private var invisible: Boolean = false

    override val isDisabled: Boolean
        get() = false
    override val children: List<ContentDrawerListItem>?
        get() = null
    override val icon: String?
        get() = imageURL
    override val itemType: Int
        get() = ContentDrawerListItem.TYPE_SECTION
    override val name: String?
        get() = title
    override val titleSuffix: String?
        get() = null
    override val unreadCount: Int
        get() = 0
    override val isFolder: Boolean
        get() = false
    override val isInvisible: Boolean
        get() = invisible
    override val isVerified: Boolean
        get() = verified

    override fun hideImageURL(): Boolean = false

    override fun setIsInvisible(invisible: Boolean) {
        this.invisible = invisible
    }
}
