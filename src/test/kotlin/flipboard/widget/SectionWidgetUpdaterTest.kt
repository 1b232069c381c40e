package flipboard.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.signInAs

/** A.md W1: a medium home-screen widget of a signed-in reader fills with the newest items of its section (the cover stories). */
@RunWith(RobolectricTestRunner::class)
class SectionWidgetUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun signOut() {
        synchronized(store) { store.user(1003)!!.follows.remove("sstream/travel") }
        FlipboardManager.instance.resetUserByFlap()
    }

    @Test
    fun widgetShowsTheNewestItems() {
        // Kim follows Travel, so her cover stories hold its stories (from the first load that her sign-in starts).
        synchronized(store) { store.user(1003)!!.follows += "sstream/travel" }
        signInAs("kim", "password3")
        val user = FlipboardManager.instance.user
        user.follow(user.getSectionById("sstream/travel"), false, true, "test", null, null)
        await { user.isLoggedIn }

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_medium)
        val travel = synchronized(store) { store.feedItems("sstream/travel", 1003)!!.mapNotNull { it["title"]?.asString } }
        var shown = emptyList<String>()
        await { shown = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_items).text.split("\n").filter { it.isNotEmpty() }; shown.isNotEmpty() }
        assertTrue(shown.size <= 3 && travel.containsAll(shown))
    }
}
