/*
 * Draws a brand-red filled circle with a white outline, centred in the view and sized to its
 * shorter side. The outline width comes from a dimension resource.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import flipboard.core.R

import app.prefs.ViewUtils.getColorCompat

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val fillPaint = Paint()
    private val strokePaint = Paint()

    init {
        fillPaint.color = getContext().getColorCompat(R.color.brand_red)
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        val r = resources
        strokePaint.strokeWidth = r.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val halfWidth = width / 2.0f
        val halfHeight = height / 2.0f
        // The stroke straddles the circle's edge, so half its width is taken off each side. For a
        // 20px view with a 2px stroke, the radius is 9 and the outer edge reaches exactly 10.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
        // The fill is drawn first, so the outline stays on top of it.
        canvas.drawCircle(halfWidth, halfHeight, radius, fillPaint)
        canvas.drawCircle(halfWidth, halfHeight, radius, strokePaint)
        super.onDraw(canvas)
    }
}
