package flipboard.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import flipboard.model.Image
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.await

/** D.md G1: an image from the server loads as a bitmap of the asked size, and its bytes come from the loader's client. */
@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    @Test
    fun loadsAServerImage() {
        val app = RuntimeEnvironment.getApplication()
        val url = StandIn.pointAppAtServer().baseUrl + "img/g1.png?w=40&h=30"
        var bitmap: Bitmap? = null
        var error: Throwable? = null
        ImageLoader.create(app).url(url).resize(20, 15).subscribe({ bitmap = it }, { error = it })
        await { bitmap != null || error != null }
        error?.let { throw it }
        assertEquals(20, bitmap!!.width)
        assertEquals(15, bitmap!!.height)

        val bytes = ImageLoader.create(app).url(url).getBytes()!!
        assertEquals("image/png", bytes.second.toString())
        assertEquals("PNG", String(bytes.first, 1, 3))
    }

    /** The placeholder while an image loads is its first dominant colour; an image with none gets no placeholder. */
    @Test
    fun placeholderIsTheFirstDominantColour() {
        val app = RuntimeEnvironment.getApplication()
        val url = StandIn.server.baseUrl + "img/g1-slow.png?w=40&h=30"
        for (colours in listOf(intArrayOf(Color.RED, Color.BLUE), null)) {
            val view = ImageView(app).apply { layout(0, 0, 40, 30) }
            ImageLoader.create(app).image(Image(url = url).apply { dominantColors = colours }).into(view)
            assertEquals(colours?.first(), (view.drawable as? ColorDrawable)?.color)
        }
    }
}
