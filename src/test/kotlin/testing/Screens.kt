package testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** A view and all the views under it. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

/** The next activity the app starts, checked to be a [cls], created and shown as the system would. */
fun <T : Activity> next(cls: Class<T>): T = nextScreen(cls).get()

/** As [next], with the controller that takes the activity on through its lifecycle. */
fun <T : Activity> nextScreen(cls: Class<T>): ActivityController<T> {
    var intent: Intent? = null
    await { intent = intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
    assertEquals(cls.name, intent!!.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup()
}

/** Whether [v] or a shown view under it draws something a reader sees: art, a background or words. */
private fun drawsSomething(v: View): Boolean = v.isShown && v.width > 0 && v.height > 0 &&
    (v.background != null || (v as? ImageView)?.drawable != null || !(v as? TextView)?.text.isNullOrEmpty() ||
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { drawsSomething(g.getChildAt(it)) } } == true)

/** The view that takes a tap at ([x], [y]) of the window under [v]: the topmost shown view there that takes clicks. */
private fun hit(v: View, x: Int, y: Int): View? {
    if (v.visibility != View.VISIBLE) return null
    val at = IntArray(2).also { v.getLocationInWindow(it) }
    if (x < at[0] || y < at[1] || x >= at[0] + v.width || y >= at[1] + v.height) return null
    (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).forEach { i -> hit(g.getChildAt(i), x, y)?.let { return it } } }
    return v.takeIf { it.isClickable || it.isLongClickable }
}

private fun nameOf(v: View?): String = v?.let { runCatching { it.resources.getResourceEntryName(it.id) }.getOrDefault(it.toString()) }.toString()

/**
 * Taps [v] as a reader does: it must be shown with a size inside its window, draw something, and be the view that a
 * tap reaches at some point of it that shows (a point of a 5x5 grid over it; no other control lies over all of it).
 */
fun tap(v: View) {
    ShadowLooper.idleMainLooper()
    val name = nameOf(v)
    assertTrue("$name is not shown with a size", v.isShown && v.width > 0 && v.height > 0)
    assertTrue("$name draws nothing", drawsSomething(v))
    val at = IntArray(2).also { v.getLocationInWindow(it) }
    val root = v.rootView
    val points = (1..5).flatMap { i -> (1..5).map { j -> at[0] + v.width * i / 6 to at[1] + v.height * j / 6 } }
        .filter { (x, y) -> x in 0 until root.width && y in 0 until root.height }
    assertTrue("$name lies outside its window", points.isNotEmpty())
    val reached = points.map { (x, y) -> hit(root, x, y) }
    assertTrue("a tap on $name reaches ${reached.distinct().joinToString { nameOf(it) }}", reached.any { it === v })
    v.performClick()
}
