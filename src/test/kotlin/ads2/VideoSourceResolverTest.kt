package ads2

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.VideoView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import testing.flipToCard
import testing.openSection
import testing.views

/** D.md B8: free-to-view video needs a network that is not metered; on a mobile network a video card waits for a tap. */
@RunWith(RobolectricTestRunner::class)
class VideoSourceResolverTest {
    @Test
    fun meteredNetworkShowsThePreviewAndPlayButton() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        val card = openSection("sstream/weekend").flipToCard("weekend-2")
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.autoplay_play_button).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.autoplay_video_image).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.autoplay_video_view).visibility)
        assertNull(shadowOf(views(card).filterIsInstance<VideoView>().single()).videoURIString)
    }
}
