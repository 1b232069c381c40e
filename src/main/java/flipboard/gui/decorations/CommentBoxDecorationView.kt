/*
 * Draws a thick border along the top of the view, broken by a notch near its left side. The notch
 * is outlined with a thin vertical line and a diagonal. inverted switches the stroke color between
 * white and the theme text color.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.prefs.ViewUtils
import flipboard.core.R

class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Stroke widths are canvas pixels and do not scale with density.
     */
    private val strokeWidthThick = 5f
    private val strokeWidthThin = 2f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    var inverted = false
        set(isInverted) {
            field = isInverted
            val color = if (isInverted) {
                ViewUtils.getColor(context, R.color.white)
            } else {
                ViewUtils.getThemeColor(context, R.attr.textPrimary)
            }
            paint.color = color
            invalidate()
        }

    init {
        paint.color = ViewUtils.getThemeColor(context, R.attr.textPrimary)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()

        // The notch starts at an eighth of the full width, ignoring padding, and is as wide as the
        // view is tall; for a 400 by 20 view it spans x 50 to 70.
        val leftStrokeLocation = (width * .125).toFloat()
        val rightStrokeLocation = leftStrokeLocation + height

        // Draw the top edge on both sides of the notch
        paint.strokeWidth = strokeWidthThick
        canvas.drawLine(left, top, leftStrokeLocation, top, paint)
        canvas.drawLine(rightStrokeLocation, top, right, top, paint)

        // Draw the notch: a vertical line down, then a diagonal back up to the top
        paint.strokeWidth = strokeWidthThin
        // The path field is reused on every draw, so it must be reset or old segments stay.
        path.reset()
        path.moveTo(leftStrokeLocation, top)
        path.lineTo(leftStrokeLocation, bottom)
        path.moveTo(leftStrokeLocation, bottom)
        path.lineTo(rightStrokeLocation, top)
        canvas.drawPath(path, paint)
    }
}
