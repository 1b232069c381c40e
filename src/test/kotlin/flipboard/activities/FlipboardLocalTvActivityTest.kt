package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import ads2.TvLocalLocations
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import java.time.Duration
import testing.await
import testing.next
import testing.views

/** A.md A14 (no caller in the app: at its entry from the started home) and D.md B11's TvLocalLocations: local TV news. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the failed fetch first: a fetched list stays cached
class FlipboardLocalTvActivityTest {
    @After
    fun forgetLocation() {
        SettingsPreferences.getSettingsPrefs().edit().remove("flipboard_tv_local_location").commit()
        TvLocalLocations.setSelectedIndex(-1)
    }

    private fun shown(tv: FlipboardLocalTvActivity, title: String) =
        views(tv.findViewById(R.id.local_tv_main)).any { it is TextView && it.text.toString() == title }

    @Test
    fun localTvFetchErrorHidesOnlyTheLoadingSpinner() {
        val store = StandIn.server.store
        @Suppress("UNCHECKED_CAST")
        val sections = store.sections as MutableMap<String, Any>
        // An entry that is no section: the server's station list answers 500
        synchronized(store) { sections["sstream/localtv-broken"] = "broken" }
        try {
            FlipboardLocalTvActivity.launch(Robolectric.buildActivity(Activity::class.java).setup().get())
            val tv = next(FlipboardLocalTvActivity::class.java)
            await { tv.findViewById<ProgressBar>(R.id.local_tv_loading).visibility == View.GONE }
            assertEquals(null, tv.findViewById<Spinner>(R.id.local_tv_location_spinner).adapter)
            assertEquals(0, tv.findViewById<ViewGroup>(R.id.local_tv_main).childCount)
            assertTrue(!tv.isFinishing)
        } finally {
            synchronized(store) { sections.remove("sstream/localtv-broken") }
        }
    }

    @Test
    fun localTvShowsTheNearestStationAndSwitchesToTheChosenOne() {
        FlipboardManager.instance.markFirstLaunchDone()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = next(HomeCarouselActivity::class.java)
        FlipboardLocalTvActivity.launch(home)
        val tv = next(FlipboardLocalTvActivity::class.java)
        val spinner = tv.findViewById<Spinner>(R.id.local_tv_location_spinner)
        await { spinner.adapter != null && shown(tv, "Ferry timetable changes next week") }
        // A new screen closes the others 300 ms after it starts; a reader switches later than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The server's stations, the one it ranks nearest (proximityRank 1) shown, with nothing saved
        assertEquals(listOf("Harbor City 5 News", "Valley 12 News"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals(0, TvLocalLocations.getSelectedIndex())
        assertEquals(View.GONE, tv.findViewById<ProgressBar>(R.id.local_tv_loading).visibility)
        // Another station is saved and opens in a new screen, which closes the old one
        spinner.setSelection(1, false)
        await { SettingsPreferences.getSettingsPrefs().getString("flipboard_tv_local_location", null) == "sstream/localtv-valley" }
        val valley = next(FlipboardLocalTvActivity::class.java)
        await { shown(valley, "Valley roads reopen after floods") && tv.isFinishing }
        // The saved station wins over the nearest one
        assertEquals(1, valley.findViewById<Spinner>(R.id.local_tv_location_spinner).selectedItemPosition)
        assertTrue(!valley.isFinishing)
    }
}
