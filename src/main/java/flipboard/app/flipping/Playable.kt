package flipboard.app.flipping

/**
 * A view that plays its content once its image is in place; the image loader tells the nearest
 * one among a media view's ancestors when the image has loaded.
 */
interface Playable {
    fun onImageLoaded()
}
