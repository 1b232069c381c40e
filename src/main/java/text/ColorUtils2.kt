package text

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat

/** Colour filters and colour arithmetic for tinting icons. */
object ColorUtils2 {

    /** A filter that paints a drawable's shape in [color]. */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun createColorFilterForResource(context: Context, colorRes: Int): ColorFilter =
        createColorFilter(getColor(context, colorRes))

    @JvmStatic
    fun getColorFilter(context: Context, colorRes: Int): ColorFilter = createColorFilterForResource(context, colorRes)

    @JvmStatic
    fun getColorFilter(color: Int): ColorFilter = createColorFilter(color)

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The colour of a "#rrggbb" string. */
    @JvmStatic
    fun parseColor(color: String): Int = Color.parseColor(color)

    /** [color] with each channel scaled by [factor], alpha kept. */
    @JvmStatic
    fun darken(color: Int, factor: Float): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * factor).toInt(),
        (Color.green(color) * factor).toInt(),
        (Color.blue(color) * factor).toInt()
    )
}

fun Int.toColorFilter(): ColorFilter = ColorUtils2.createColorFilter(this)
