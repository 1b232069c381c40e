/*
 * Adapts an Image to ImageSourceBase. Most values are read from the image once, in the
 * constructor, and the getters return those captured values. getBestFitUrl is the exception: it
 * asks the image on every call, using the requested size.
 */
package ads2

import android.graphics.PointF
import flipboard.model.Image

class ImageSource(private val image: Image) : ImageSourceBase() {
    private val largestUrl: String = image.largestAvailableUrl
    private val originalWidth: Int = image.original_width
    private val originalHeight: Int = image.original_height
    private val dominantColors: IntArray? = image.dominantColors
    private val focus: PointF = image.focus
    private val still: Boolean = image.isStill

    override fun getBestFitUrl(width: Int, height: Int): String = image.getBestFitUrl(width, height)

    override fun getDominantColors(): IntArray? = dominantColors

    override fun getFocus(): PointF = focus

    override fun getLargestUrl(): String = largestUrl

    override fun getOriginalHeight(): Int = originalHeight

    override fun getOriginalWidth(): Int = originalWidth

    override fun isStill(): Boolean = still

}
