package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view. Inverted (light on a dark background) it shows its links in white.
 */
open class FLTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), FLTextIntf {

    /** The link colors from the view's attributes, shown again when no longer inverted. */
    private val defaultLinkColors: ColorStateList? = linkTextColors
    private var inverted = false

    open fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            if (inverted) {
                setLinkTextColor(Color.WHITE)
            } else {
                setLinkTextColor(defaultLinkColors)
            }
        }
    }

    /**
     * The text size in the given TypedValue unit, e.g. COMPLEX_UNIT_PX with a dimension's pixel
     * size.
     */
    fun setTextSizeWithUnit(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    fun setTextSizeInUnits(unit: Int, size: Int) = setTextSizeWithUnit(unit, size)
}
