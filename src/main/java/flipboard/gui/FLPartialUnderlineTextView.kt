package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

/**
 * A text view that underlines the characters from [setUnderlineLowerBound] up to
 * [setUnderlineUpperBound] of its text, drawing the line itself below each line of that range.
 * Until both bounds are set nothing is underlined.
 */
class FLPartialUnderlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLTextView(context, attrs) {

    private var underlineLowerBound = -1
    private var underlineUpperBound = -1
    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setUnderlineLowerBound(start: Int) {
        underlineLowerBound = start
        invalidate()
    }

    fun setUnderlineUpperBound(end: Int) {
        underlineUpperBound = end
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = layout ?: return
        val start = underlineLowerBound
        val end = minOf(underlineUpperBound, text.length)
        if (start < 0 || end <= start) return
        underlinePaint.color = currentTextColor
        underlinePaint.strokeWidth = maxOf(1f, textSize / 12f)
        val firstLine = layout.getLineForOffset(start)
        val lastLine = layout.getLineForOffset(end)
        for (line in firstLine..lastLine) {
            val lineStart = if (line == firstLine) layout.getPrimaryHorizontal(start) else layout.getLineLeft(line)
            val lineEnd = if (line == lastLine) layout.getPrimaryHorizontal(end) else layout.getLineRight(line)
            val y = layout.getLineBaseline(line) + underlinePaint.strokeWidth * 2
            canvas.drawLine(
                lineStart + totalPaddingLeft, y + totalPaddingTop,
                lineEnd + totalPaddingLeft, y + totalPaddingTop,
                underlinePaint
            )
        }
    }
}
