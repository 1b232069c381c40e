package util

import android.content.res.Resources
import kotlin.math.max

object Utils {
    /** A distance that moves a view fully off the screen whichever way it goes: the screen's longer side. */
    @JvmStatic
    fun offscreenDistance(): Int = Resources.getSystem().displayMetrics.let { max(it.widthPixels, it.heightPixels) }
}
