/*
 * Shows a small round badge in one of two modes. In attribution mode, onDraw paints a filled
 * circle with a white outline and then lets the image view draw the icon on top. In URL mode the
 * circle is skipped and the image loader draws the bordered picture instead. setAttribution and
 * setBadgeUrl switch between the modes and request a redraw, and the outline paint's width and
 * color are reused for the loader's border.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.util.ImageLoader
import kotlin.math.min

class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    private val fillPaint: Paint
    private val strokePaint: Paint
    private var attributionMode: Boolean

    init {
        fillPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        strokePaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
            isAntiAlias = true
        }

        attributionMode = true
    }

    override fun onDraw(canvas: Canvas) {
        if (attributionMode) {
            val centerX = width / 2.0f
            val centerY = height / 2.0f

            // Half the stroke lies outside the radius, so subtracting the full stroke width keeps
            // the outline inside the view. For a 40 by 30 view with a 2-pixel stroke, the radius
            // is 14 and the outer edge reaches 15, exactly half of 30.
            val radius = (min(width, height) - strokePaint.strokeWidth) / 2.0f
            canvas.drawCircle(centerX, centerY, radius, fillPaint)
            canvas.drawCircle(centerX, centerY, radius, strokePaint)
        }

        super.onDraw(canvas)
    }


    enum class BadgeType(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.ic_badge_add, R.color.brand_red),
        COMMENT(R.drawable.ic_comment_badge, R.color.brand_red),
        LIKE(R.drawable.ic_badge_like, R.color.brand_red),
        SERVICE_FEDIVERSE(R.drawable.ic_service_fediverse, R.color.white)
    }

    fun setAttribution(type: BadgeType) {
        attributionMode = true

        setImageResource(type.iconResId)
        fillPaint.color = ViewUtils.getColor(context, type.colorResId)
        invalidate()
    }

    fun setBadgeUrl(url: String?) {
        attributionMode = false

        ImageLoader
                .create(context)
                .load(url)
                .border(strokePaint.strokeWidth.toInt(), strokePaint.color)
                .into(this)

        invalidate()
    }
}
