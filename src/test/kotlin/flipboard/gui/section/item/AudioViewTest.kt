package flipboard.gui.section.item

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testing.await
import testing.flipToCard
import testing.openSection
import java.time.Duration

/**
 * B.md B43: an audio item shows on an audio card (title, duration); its play button plays it and turns to pause, and
 * pauses it again. An audio item without a media URL ignores the play button.
 */
@RunWith(RobolectricTestRunner::class)
class AudioViewTest {
    @Test
    fun audioCardPlaysAndPausesItsItem() {
        // The player fails a start before its media has loaded, as a device's does; loading takes half a second.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://weekendpost.example/audio/weekend-3.mp3"), ShadowMediaPlayer.MediaInfo(1_520_000, 500))
        val activity = openSection("sstream/weekend")
        val card = activity.flipToCard("weekend-3") as AudioView
        assertEquals("Sunday stories: the lighthouse keeper", card.findViewById<TextView>(R.id.item_title).text.toString())
        assertEquals("25:20", card.findViewById<TextView>(R.id.item_duration).text.toString())
        val play = card.findViewById<ImageView>(R.id.item_play_overlay)
        play.performClick()
        // A second tap while the item loads is ignored: it plays once loaded.
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(R.drawable.audio_pause_button_inverted, shadowOf(play.drawable).createdFromResId)
        play.performClick()
        await { shadowOf(play.drawable).createdFromResId == R.drawable.audio_play_button_inverted }

        val silent = (activity.flipToCard("weekend-11") as AudioView).findViewById<ImageView>(R.id.item_play_overlay)
        silent.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.audio_play_button_inverted, shadowOf(silent.drawable).createdFromResId)
    }
}
