package testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
