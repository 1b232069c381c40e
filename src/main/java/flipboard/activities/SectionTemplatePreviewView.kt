/*
 * Draws a scaled preview of a SectionPageTemplate: a gray background with one inset rectangle for
 * each template area in the chosen orientation, each labelled with its 1-based order. Areas are
 * colored by position when the template is available and light gray when it is not. onMeasure sets
 * the height from the width and the screen's aspect ratio, so the area coordinates that onDraw
 * scales by width and height land in a box shaped like the screen.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import text.ColorUtils
import kotlin.math.max
import kotlin.math.min

/**
 * A view that displays a SectionPageTemplate with colored rectangles and numbers to show the layout.
 */
@SuppressLint("ViewConstructor")
internal class SectionTemplatePreviewView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val isAvailable: Boolean) : View(context) {

    private var paint: Paint = Paint().apply {
        textSize = 32 * resources.displayMetrics.density
        typeface = FlipboardManager.instance.boldFont
        ColorUtils.applyPaintStyle(this)
    }

    fun colorForPosition(position: Int): Int {
        // Positions cycle through red, green and blue, and each full cycle of three adds 60 to the
        // shade, wrapped into the range 128 to 255. For example, position 4 gives 4/3=1, then
        // 60%128=60 and a shade of 188, and 4%3=1 makes it green, rgb(0,188,0); position 7 gives
        // 120 and a shade of 248.
        val shade = ((position / 3 * 60) % 128) + 128
        return when (position % 3) {
            0 -> Color.rgb(shade, 0, 0)
            1 -> Color.rgb(0, shade, 0)
            else -> Color.rgb(0, 0, shade)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width, height, paint)

        var number = 1
        for (area in template.getAreas(portrait)) {
            // Area positions and sizes are multiplied by the view's width and height, so they act
            // as fractions of the view.
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height
            val color = if (isAvailable) colorForPosition(number - 1) else Color.LTGRAY
            paint.color = color
            // Each rectangle is inset by 2 pixels on every side, so adjacent areas stay separated
            // by a strip of the gray background.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)
            paint.color = Color.WHITE
            val text = number.toString()
            // The label is centered horizontally by subtracting half its measured width; adding
            // half the text size to the vertical middle lowers the baseline so the digits sit
            // roughly centered.
            canvas.drawText(text, left + (right - left) / 2 - paint.measureText(text) / 2, top + (bottom - top) / 2 + (paint.textSize / 2), paint)
            number++
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val configuredColumnCount = ColorUtils.screenWidth()
        val configuredColumnHeight = ColorUtils.screenHeight()
        // This holds the larger screen dimension divided by the smaller one, so it is always at
        // least 1.
        val density = max(configuredColumnCount, configuredColumnHeight).toFloat() / min(configuredColumnCount, configuredColumnHeight)


        if (portrait) {
            // Portrait multiplies and landscape divides, so with a ratio of 2 a 400-pixel width
            // gives a height of 800 in portrait and 200 in landscape.
            setMeasuredDimension(width, (width * density).toInt())
        } else {
            setMeasuredDimension(width, (width / density).toInt())
        }
    }
}
