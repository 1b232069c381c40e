package flipboard.gui.section.item

import android.media.MediaPlayer
import android.widget.VideoView
import flipboard.activities.FlipboardActivity
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.tap
import testing.views

/**
 * B.md B10's quartile metrics on a storyboard video ad (no server feed sends one: tested at its entry in a started
 * activity): as the video plays, its start and the quartiles it passed reach the ad server's metrics, the later ones not.
 */
@RunWith(RobolectricTestRunner::class)
class StoryboardVideoViewTest {
    private val store = StandIn.server.store

    private fun reported() = synchronized(store) { store.adMetrics.mapNotNull { it["metric_value"] }.filter { it.startsWith("sbv-") } }

    @Test
    fun playingVideoAdReportsItsQuartiles() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val view = StoryboardVideoView(activity)
        activity.setContentView(view)
        view.bind(null, Section("sstream/news", "topic", "News", Section.SERVICE_FLIPBOARD, null, false), FeedItem("video").apply {
            customizer = FeedItemCustomizer(url = "https://cdn.example/ad.mp4")
            metricValues = AdMetricValues().apply {
                playback_start = "sbv-start"; playback_first_quartile = "sbv-q1"; playback_midpoint = "sbv-mid"
                playback_third_quartile = "sbv-q3"; playback_complete = "sbv-end"
            }
        })
        tap(view.playButton)
        val video = views(view).filterIsInstance<VideoView>().single()
        shadowOf(video).setDuration(30_000)
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        await { reported() == listOf("sbv-start") }
        video.seekTo(16_000)
        await { reported().toSet() == setOf("sbv-start", "sbv-q1", "sbv-mid") }
        assertEquals(3, reported().size)
    }
}
