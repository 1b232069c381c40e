package flipboard.io

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/** D.md F3: the mobile-data mode, the connectivity broadcasts and the app's foreground decide whether requests run. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    @Test
    fun modeWifiAndForegroundDecideWhetherTheApiRuns() {
        val app = RuntimeEnvironment.getApplication()
        val network = FlipboardManager.instance.networkManager
        val states = network.observeState().test()
        // As the mobile-data settings screen sets it: off wifi the API stops.
        network.setMobileDataLevel("disabled")
        assertEquals("disabled", FlipboardManager.instance.prefs.getString("mobile_data", null))
        assertFalse(network.isNetworkAvailable())
        assertEquals("none", network.getNetworkType())

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Robolectric.buildActivity(Activity::class.java).setup()
        ShadowLooper.idleMainLooper()
        assertEquals("wifi", network.getNetworkType())
        assertTrue(network.isActive())
        assertTrue((states.values().last() as ConnectedState).wifi)
    }
}
