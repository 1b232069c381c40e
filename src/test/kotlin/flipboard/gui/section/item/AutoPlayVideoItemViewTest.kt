package flipboard.gui.section.item

import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.flipToCard
import testing.openSection
import testing.views

/** B.md B42: a video with an inline clip shows on an autoplay card that loads the clip; its spinner shows while the clip buffers and hides once it has. */
@RunWith(RobolectricTestRunner::class)
class AutoPlayVideoItemViewTest {
    @Test
    fun videoCardLoadsItsClipAndTheSpinnerFollowsIt() {
        val card = openSection("sstream/weekend").flipToCard("weekend-2") as AutoPlayVideoItemView
        assertEquals("How to fold a paper crane", card.findViewById<TextView>(R.id.autoplay_video_title).text.toString())
        val video = views(card).filterIsInstance<VideoView>().single()
        assertEquals("https://weekendpost.example/video/weekend-2.mp4", shadowOf(video).videoURIString)
        val spinner = card.findViewById<View>(R.id.autoplay_progress_bar)
        assertEquals(View.VISIBLE, spinner.visibility)
        // The platform's player reports the clip loaded, then buffered.
        val player = MediaPlayer()
        shadowOf(video).onPreparedListener.onPrepared(player)
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, spinner.visibility)
    }
}
