package flipboard.model

/**
 * A text or an image laid over a storyboard tile, with its font, alignment and insets (fractions
 * of the tile).
 */
class OverlayCustomizations {
    var targetMultipageIndex: Int = 0
    var text: String? = null
    var image: Image? = null
    var clickOutURL: String? = null
    var fontType: String? = null
    var fontWeight: String? = null
    var fontSize: Float = 0f
    var lineHeightMultiple: Float = 1f
    var verticalAlignment: String? = null
    var horizontalAlignment: String? = null
    var leftInset: Float = 0f
    var rightInset: Float = 0f
    var topInset: Float = 0f
    var bottomInset: Float = 0f
    var imageMaxWidth: Float = 0f
    var imageMaxHeight: Float = 0f
}
