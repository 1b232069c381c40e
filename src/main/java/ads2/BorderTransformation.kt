package ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.cache.BitmapTransformation

/**
 * Draws a border of [borderThickness] pixels in [borderColor] along the inside edges of the
 * bitmap; the size stays the same.
 */
class BorderTransformation(private val borderThickness: Int, private val borderColor: Int) : BitmapTransformation {
    /**
     * Thickness and colour are both in the key, so the same image with another border is cached
     * separately.
     */
    override fun key() = "border-$borderThickness-$borderColor"

    override fun transform(source: Bitmap): Bitmap {
        if (borderThickness <= 0) {
            return source
        }
        val result = Bitmap.createBitmap(source.width, source.height, source.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(source, 0f, 0f, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = borderColor
            strokeWidth = borderThickness.toFloat()
        }
        // The stroke is centred on the rectangle, so inset by half the thickness to keep all of it
        // inside the bitmap.
        val inset = borderThickness / 2f
        canvas.drawRect(inset, inset, source.width - inset, source.height - inset, paint)
        // The source is recycled once a new bitmap is returned, as FocusCropTransformation does.
        source.recycle()
        return result
    }
}
