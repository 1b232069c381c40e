package text

import android.view.View

/** Spare views kept for reuse, at most [maxSize] of them; callers take one out of [views]. */
class ViewPool(private val maxSize: Int) {

    val views = ArrayList<View>()

    fun recycle(view: View) {
        if (views.size < maxSize) {
            views.add(view)
        }
    }
}
