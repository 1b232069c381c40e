/*
 * Crops a bitmap to the view's aspect ratio while keeping a focus point, given as fractions of the
 * image's width and height, inside the crop. transform picks a target size, scales the source to
 * cover it along one axis, and shifts it along the other axis so the focus lands at the center
 * unless that would expose an edge. key() combines the view size and the focus so the cache can
 * tell results apart.
 */
package ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import app.cache.BitmapTransformation

class FocusCropTransformation(private val viewWidth: Int, private val viewHeight: Int, private val focus: PointF) : BitmapTransformation {
    override fun key() = "${viewWidth}x$viewHeight-focus-$focus"

    override fun transform(source: Bitmap): Bitmap {
        if (viewWidth == 0 || viewHeight == 0) {
            throw IllegalArgumentException("width and height must be non-zero!")
        }
        val widthScaleFactor: Float
        val heightScaleFactor: Float
        // Example: view 100x50 and source 400x300 give scale 1 and a target of 100x50. The width
        // scale is 0.25 and the height scale is about 0.167, so the source is drawn at 100x75 and
        // shifted vertically.
        if (source.width > viewWidth && source.height > viewHeight) {
            // the source covers the view, crop it at the view size
            widthScaleFactor = 1.0f
            heightScaleFactor = 1.0f
        } else {
            // shrink the target size so that it fits within the source
            widthScaleFactor = viewWidth.toFloat() / source.width
            heightScaleFactor = viewHeight.toFloat() / source.height
        }
        // Example: view 200x100 and source 100x100 give factors 2 and 1, so the scale is 2 and the
        // target is 100x50, which fits within the source.
        val scaleFactor = maxOf(widthScaleFactor, heightScaleFactor)
        val scaledWidth = (viewWidth / scaleFactor).toInt()
        val scaledHeight = (viewHeight / scaleFactor).toInt().also { scaledHeight ->
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                logNonFatal(IllegalStateException("Bad size in focused cropping"), "Key: ${key()}, scaled size: ${scaledWidth}x${scaledHeight}. Source size: ${source.width}x${source.height}")
            }
        }

        val newWidthScale = scaledWidth / source.width.toFloat()
        val newHeightScale = scaledHeight / source.height.toFloat()
        // Equal scales mean the source already has the target's aspect ratio.
        if (newWidthScale == newHeightScale) {
            // no need to adjust the source image, it's already sized as needed
            return source
        }
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            // invalid target size, leave the source unchanged
            return source
        }
        // A source with no config gets RGB_565, which has no alpha channel.
        val result = Bitmap.createBitmap(scaledWidth, scaledHeight, source.config ?: Bitmap.Config.RGB_565)
        val scale = maxOf(newWidthScale, newHeightScale)
        var x = 0f
        var y = 0f
        var actualWidth = scaledWidth.toFloat()
        var actualHeight = scaledHeight.toFloat()
        if (newWidthScale < newHeightScale) {
            actualWidth = scale * source.width
            x = computeOffsetX(scaledWidth, actualWidth, focus.x * actualWidth)
        } else {
            actualHeight = scale * source.height
            y = computeOffsetY(scaledHeight, actualHeight, focus.y * actualHeight)
        }
        val drawRect = RectF(x, y, x + actualWidth, y + actualHeight)
        val canvas = Canvas(result)
        canvas.drawBitmap(source, null, drawRect, null)
        // The source is recycled only on this path. The early returns hand it back untouched.
        source.recycle()
        return result
    }

    /**
     * Clamps the shift so no gap appears at either edge. Example: width 100 and scaled width 200:
     * a focus at 20 gives 0, a focus at 120 gives -70 so it sits at 50, and a focus at 180 gives
     * -100 to align the right edge.
     */
    private fun computeOffsetX(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val halfWidth = (width / 2).toFloat()
        return when {
            faceCenterX <= halfWidth -> 0f
            scaledWidth - faceCenterX <= halfWidth -> width - scaledWidth
            else -> halfWidth - faceCenterX
        }
    }

    /**
     * Vertical counterpart of computeOffsetX: a focus in the top half-height gives 0, one in the
     * bottom half-height aligns the bottom edge, and anything else centers the focus.
     */
    private fun computeOffsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        val halfHeight = (height / 2).toFloat()
        return when {
            faceCenterY <= halfHeight -> 0f
            scaledHeight - faceCenterY <= halfHeight -> height - scaledHeight
            else -> halfHeight - faceCenterY
        }
    }
}
