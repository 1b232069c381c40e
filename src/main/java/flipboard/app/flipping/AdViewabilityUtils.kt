package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.annotation.ColorInt

/**
 * Captures what an ad view shows as a bitmap, over a solid background so the picture has no
 * transparent parts (for example for a JPEG screenshot of a reported ad).
 */
object AdViewabilityUtils {

    fun createSession(context: Context, @ColorInt backgroundColor: Int): CaptureSession = CaptureSession(context, backgroundColor)

    /** Frees the session's bitmap and lets go of its view. */
    fun release(session: CaptureSession) {
        session.release()
    }

    class CaptureSession internal constructor(private val context: Context, @ColorInt private val backgroundColor: Int) {
        private var view: View? = null
        private var bitmap: Bitmap? = null

        fun attach(view: View): CaptureSession {
            this.view = view
            return this
        }

        /**
         * Draws the attached view at its laid-out size. A view that has no size yet is drawn at
         * the screen's size; with no view attached the bitmap holds only the background.
         */
        fun captureBitmap(): Bitmap {
            val captured = view
            val metrics = context.resources.displayMetrics
            val width = captured?.width?.takeIf { it > 0 } ?: metrics.widthPixels.coerceAtLeast(1)
            val height = captured?.height?.takeIf { it > 0 } ?: metrics.heightPixels.coerceAtLeast(1)
            bitmap?.recycle()
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawColor(backgroundColor)
            captured?.draw(canvas)
            bitmap = result
            return result
        }

        internal fun release() {
            bitmap?.recycle()
            bitmap = null
            view = null
        }
    }
}
