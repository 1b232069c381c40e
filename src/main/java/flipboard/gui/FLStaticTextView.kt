package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * A text view whose text can flow around a corner kept free for another view, e.g. an excerpt
 * whose first lines stop short of an image in its top right corner and whose later lines use the
 * full width below it.
 */
open class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), FLTextIntf {

    enum class TextCorner {
        TOP_RIGHT
    }

    private var exclusionCorner: TextCorner? = null
    private var exclusionTextWidth = 0
    private var exclusionHeight = 0

    /** The lines beside the corner, and the lines below it; null while the text is not split. */
    private var cornerLayout: StaticLayout? = null
    private var belowLayout: StaticLayout? = null
    private var belowTop = 0

    /**
     * Lines starting less than [height] px from the top are limited to [textWidth] px, leaving
     * the rest of that band free at [corner]. A null corner lets the text use the full width.
     */
    fun setExclusionArea(corner: TextCorner?, textWidth: Int, height: Int) {
        if (corner != exclusionCorner || textWidth != exclusionTextWidth || height != exclusionHeight) {
            exclusionCorner = corner
            exclusionTextWidth = textWidth
            exclusionHeight = height
            requestLayout()
            invalidate()
        }
    }

    fun setCornerPosition(corner: TextCorner?, textWidth: Int, height: Int) = setExclusionArea(corner, textWidth, height)

    /**
     * Sets the text with the locale of its language (e.g. "de"), so lines break and hyphenate as
     * that language does; a null or empty language uses the device's locale.
     */
    fun setText(text: CharSequence?, language: String?) {
        textLocale = if (language.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(language)
        setText(text)
    }

    fun setTextWithLanguage(text: CharSequence?, language: String?) = setText(text, language)

    fun setLineSpacingMultiplier(multiplier: Float) {
        setLineSpacing(lineSpacingExtra, multiplier)
    }

    /**
     * The text size in the given TypedValue unit, e.g. 0 (COMPLEX_UNIT_PX) with a dimension's
     * pixel size.
     */
    fun setTextSize(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    fun setTextSizeInUnit(unit: Int, size: Int) = setTextSize(unit, size)

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (exclusionCorner != null) {
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        cornerLayout = null
        belowLayout = null
        if (exclusionCorner == null || exclusionHeight <= 0) {
            return
        }
        val contentWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        if (contentWidth <= 0 || exclusionTextWidth >= contentWidth) {
            return
        }
        val text = text ?: ""
        val lineLimit = if (maxLines > 0) maxLines else Int.MAX_VALUE

        var belowStart = 0
        var cornerLines = 0
        if (exclusionTextWidth > 0) {
            val narrow = buildLayout(text, 0, text.length, exclusionTextWidth, Int.MAX_VALUE)
            // A line that starts beside the corner stays narrow even if it reaches below it.
            while (cornerLines < narrow.lineCount && cornerLines < lineLimit && narrow.getLineTop(cornerLines) < exclusionHeight) {
                cornerLines++
            }
            if (cornerLines > 0) {
                belowStart = narrow.getLineEnd(cornerLines - 1)
                val cornerEnd = if (cornerLines == lineLimit) text.length else belowStart
                cornerLayout = buildLayout(text, 0, cornerEnd, exclusionTextWidth, cornerLines)
            }
        }
        val corner = cornerLayout
        // Without room beside the corner, the text starts below it.
        belowTop = corner?.height ?: exclusionHeight
        if (belowStart < text.length && cornerLines < lineLimit) {
            belowLayout = buildLayout(text, belowStart, text.length, contentWidth, lineLimit - cornerLines)
        }
        if (corner == null && belowLayout == null) {
            return
        }

        var height = compoundPaddingTop + belowTop + (belowLayout?.height ?: 0) + compoundPaddingBottom
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> height = measuredHeight
            MeasureSpec.AT_MOST -> height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        }
        setMeasuredDimension(measuredWidth, height)
    }

    private fun buildLayout(text: CharSequence, start: Int, end: Int, width: Int, lines: Int): StaticLayout {
        return StaticLayout.Builder.obtain(text, start, end, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setBreakStrategy(breakStrategy)
            .setHyphenationFrequency(hyphenationFrequency)
            .setMaxLines(lines)
            .setEllipsize(ellipsize)
            .build()
    }

    override fun onDraw(canvas: Canvas) {
        val corner = cornerLayout
        val below = belowLayout
        if (corner == null && below == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.clipRect(scrollX, scrollY, scrollX + width, scrollY + height)
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        corner?.draw(canvas)
        if (below != null) {
            canvas.translate(0f, belowTop.toFloat())
            below.draw(canvas)
        }
        canvas.restore()
    }
}
