package ads2

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import app.cache.BitmapTransformation

/**
 * Crops a bitmap to the largest centred circle, e.g. for avatars; the corners become transparent.
 */
class CircleCropTransformation : BitmapTransformation {
    override fun key() = "circle-crop"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Shift the source so its centre square lies under the circle.
        shader.setLocalMatrix(Matrix().apply {
            setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
        })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.shader = shader
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // The source is recycled once a new bitmap is returned, as FocusCropTransformation does.
        source.recycle()
        return result
    }
}
