package text

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.ColorFilter
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/** The height of the system status bar, or 0 where the system has none. */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/** Whether the touch falls inside [rect], both in the coordinates of the view that got the event. */
fun isInside(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.x.toInt(), event.y.toInt())

/** Whether the touch falls inside [view], a child of the view that got the event. */
fun isInside(event: MotionEvent, view: View): Boolean =
    event.x >= view.left && event.x < view.right && event.y >= view.top && event.y < view.bottom

/** Puts the position of [view] relative to its ancestor [parent] into [out]. */
fun getRelativeLocation(view: View, parent: View, out: IntArray) {
    val parentLocation = IntArray(2)
    parent.getLocationInWindow(parentLocation)
    view.getLocationInWindow(out)
    out[0] -= parentLocation[0]
    out[1] -= parentLocation[1]
}

/** A filter that tints a drawable in [color]. */
fun tintFilter(color: Int): ColorFilter = ColorUtils2.createColorFilter(color)

/** The activity that this context is or wraps; the context itself when it wraps none. */
fun Context.unwrapContext(): Context {
    var current: Context = this
    while (current !is Activity && current is ContextWrapper) {
        current = current.baseContext ?: return current
    }
    return current
}

fun Context.findActivityContext(): Context = unwrapContext()
