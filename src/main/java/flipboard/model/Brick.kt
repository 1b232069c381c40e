package flipboard.model

/**
 * The image tile of a content guide section. perRow is how many tiles share a row; section links
 * a tile that was packed into another section's row back to its own section.
 */
open class Brick {
    var imageURL: String? = null
    var perRow: Int = 1
    @JvmField
    var showAuthor: Boolean = false
    @JvmField
    var showTitle: Boolean = false
    @Transient
    var section: ConfigSection? = null
}
