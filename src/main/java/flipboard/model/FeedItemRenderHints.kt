package flipboard.model

/** How the server asks an item or a group to be drawn. */
class FeedItemRenderHints {
    var preferredLayoutStyle: String? = null
    var headerImage: Image? = null
    var prefersNeutralBackgroundColor: Boolean? = null
    var autoplayWithoutSound: Boolean? = null
}
