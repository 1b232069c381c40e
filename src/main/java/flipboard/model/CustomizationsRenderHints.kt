package flipboard.model

/** How a curator asks an item to be drawn: its size and style, and the gallery it belongs to. */
class CustomizationsRenderHints {
    enum class Size { Small, Medium, Large }

    var size: Size? = null
    var style: String? = null
    var numbered: Boolean? = null
    var galleryId: String? = null
    var galleryTitle: String? = null
    var galleryLayout: List<String>? = null
    var galleryLayoutBoxIndex: Int = 0
}
