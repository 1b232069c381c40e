package ads2

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Style the text using a new [Typeface], keeping bold and italic styles of the current typeface.
 *
 * If the current typeface is bold or italic and the new Typeface lacks that style,
 * fake bold text or a text skew is applied instead.
 *
 * @param typeface the Typeface used to style the text.
 */
class FontStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyStyle(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Keeps the styles the old typeface had and the new one lacks: old BOLD_ITALIC (3) and new
        // ITALIC (2) give 1, so only fake bold is applied.
        val fakeStyle = (oldStyle and typeface.style.inv())

        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fakeStyle and Typeface.ITALIC != 0) {
            // A negative skew slants the glyph tops to the right.
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyStyle(tp, typeface)
    }

    /**
     * Applied when measuring as well as drawing, so widths include the fake bold and skew.
     */
    override fun updateMeasureState(p: TextPaint) {
        applyStyle(p, typeface)
    }
}
