package flipboard.util

import android.graphics.Bitmap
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
}
