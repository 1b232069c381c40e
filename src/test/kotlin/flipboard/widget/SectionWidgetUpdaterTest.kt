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

/** A.md W1: a medium home-screen widget of a reader who signed in fills with the newest items of her cover stories. */
@RunWith(RobolectricTestRunner::class)
class SectionWidgetUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun widgetShowsTheNewestItems() {
        // Dana's home holds the News topic (her account's state), so her cover stories hold its stories.
        signInAs("dana", "password1")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_medium)
        val news = synchronized(store) { store.feedItems("sstream/news", 1001)!!.mapNotNull { it["title"]?.asString } }
        var shown = emptyList<String>()
        await { shown = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_items).text.split("\n").filter { it.isNotEmpty() }; shown.isNotEmpty() }
        assertTrue(shown.size <= 3 && news.containsAll(shown))
    }
}
