/*
 * Adapts a ValidImage to the ImageSourceBase accessors. The url is copied once at construction,
 * and the other properties are read on each call.
 */
package ads2

import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import text.ColorUtils

class ValidImageSource(
        private val image: ValidImage
) : ImageSourceBase() {

    private val url: String = image.url
    override fun getUrl(): String = url
    override fun getWidth(): Int = image.width
    override fun getHeight(): Int = image.height
    override fun getSizes(): IntArray = image.sizes
    override fun getFocusPoint(): PointF = image.focusPoint
    override fun isAnimated(): Boolean = image.isAnimated
    /**
     * Passes the display's x and y dpi, along with the requested size, to the image's own URL
     * builder.
     */
    override fun buildUrl(width: Int, height: Int): String {
        val displayMetrics = ColorUtils.displayMetrics
        return image.buildUrl(width, height, displayMetrics.xdpi, displayMetrics.ydpi)
    }

}
