package ads2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

/** [CharacterStyle] that applies an alpha to the color of the containing text. */
internal class AlphaSpan(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    /** @see [CharacterStyle.updateDrawState]. */
    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        // Scales the existing alpha; keep alphaPercent within 0..1 so the result stays within
        // 0..255. E.g. 255 × 0.5 rounds to 128.
        val alphaByte = (((color ushr 24) and 0xFF)  * alphaPercent).roundToInt()
        ds.color = Color.argb(alphaByte, ((color ushr 16) and 0xFF), ((color ushr 8) and 0xFF), (color and 0xFF))
    }
}
