package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * A filled triangle, such as the arrow of a popover. Its base is [setDimensions]' base wide and it
 * points [PointDirection] by its height; pointing left or right it lies on its side.
 */
class TriangleView(context: Context) : View(context) {

    enum class PointDirection { UP, DOWN, LEFT, RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private var base = 0
    private var triangleHeight = 0
    private var direction = PointDirection.UP

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setDimensions(base: Int, height: Int) {
        this.base = base
        this.triangleHeight = height
        requestLayout()
    }

    fun setPointDirection(direction: PointDirection) {
        if (this.direction != direction) {
            this.direction = direction
            requestLayout()
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (direction == PointDirection.UP || direction == PointDirection.DOWN) {
            setMeasuredDimension(base, triangleHeight)
        } else {
            setMeasuredDimension(triangleHeight, base)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        path.reset()
        when (direction) {
            PointDirection.UP -> {
                path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h)
            }
            PointDirection.DOWN -> {
                path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f)
            }
            PointDirection.LEFT -> {
                path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h)
            }
            PointDirection.RIGHT -> {
                path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h)
            }
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
