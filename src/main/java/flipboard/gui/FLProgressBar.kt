/*
 * Draws a horizontal bar split at a percentage, with the finished part on the left in
 * completeColor and the rest in incompleteColor. Colors can come from XML attributes at
 * construction, and setting progress to a new value triggers a redraw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import text.clamp

class FLProgressBar constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    private var completeColor = Color.BLACK
    private var incompleteColor = Color.LTGRAY

    /**
     * Assigning the same value returns early, so invalidate (and a redraw) runs only on a real
     * change.
     */
    var progress: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        applyAttributes(context, attrs)
    }

    /**
     * With null attrs the default colors stay; the typed array is recycled after both colors are
     * read.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.FLProgressBar, 0, 0).also {
                completeColor = it.getColor(R.styleable.FLProgressBar_completeColor, completeColor)
                incompleteColor = it.getColor(R.styleable.FLProgressBar_incompleteColor, incompleteColor)
                it.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        // progress is read as a percentage: after clamp with bounds 0 and 100, a result of 25 on a
        // 200px-wide view gives 25 / 100 * 200 = 50px filled.
        val completeWidth = clamp(progress, 0.0f, 100.0f) / 100.0f * w

        paint.color = completeColor
        canvas.drawRect(0.0f, 0.0f, completeWidth, h, paint)
        // The second rectangle starts where the first ends, so the two together always cover the
        // full width.
        paint.color = incompleteColor
        canvas.drawRect(completeWidth, 0.0f, w, h, paint)
    }

    companion object
}
