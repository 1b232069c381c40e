package graphics

import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

/** Tints and touch feedback for drawables. */
object DrawableUtils {

    /** Wraps [drawable] in a ripple of [feedbackColor], shown over it while touched. */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, feedbackColor: Int): Drawable =
        RippleDrawable(ColorStateList.valueOf(feedbackColor), drawable, null)

    /** A filter that paints a drawable's shape in [color]. */
    @JvmStatic
    fun colorFilterFor(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
