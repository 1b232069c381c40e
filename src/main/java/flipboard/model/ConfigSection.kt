package flipboard.model

/**
 * A section of a content guide folder; a section with a brick is shown as an image tile.
 */
class ConfigSection : ContentDrawerListItemSection() {
    @JvmField
    var subhead: String? = null
    @JvmField
    var brick: Brick? = null
    @JvmField
    var videoIcon: Boolean = false
}
