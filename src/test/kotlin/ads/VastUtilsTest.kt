package ads

import flipboard.json.JsonUtils
import flipboard.model.Vast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** D.md A3: read the VAST data of a video ad as the ad server sends it. */
class VastUtilsTest {
    private val vast = JsonUtils.fromJson(
        """{"ad":{"creatives":[{"linear":{
            "mediaFiles":[{"uri":"a.mp4","type":"video/mp4","width":640},{"uri":"b.webm","type":"video/webm","width":1920},
                          {"uri":"c.mp4","type":"video/mp4","width":1280},{"uri":"d","width":4000}],
            "trackingEvents":{"tracking":[{"event":"start","url":"http://t/start"}]},
            "videoClicks":{"clickThrough":"http://ad/landing","clickTracking":["http://t/click"]}}}]}}""",
        Vast::class.java
    )

    @Test
    fun readsTheFirstCreativeAndPicksTheWidestMp4() {
        assertEquals("http://ad/landing", findClickThrough(vast))
        assertEquals(listOf("http://t/click"), findClickTracking(vast))
        assertEquals(1, findTrackingEvents(vast)?.size)
        // The webm file and the file without a type are wider, but only mp4 files count.
        assertEquals("c.mp4", pickWidestMp4(findMediaFiles(vast))?.uri)
    }

    @Test
    fun missingLevelsAndNoMp4GiveNull() {
        assertNull(findClickThrough(Vast()))
        assertNull(pickWidestMp4(null))
        assertNull(pickWidestMp4(findMediaFiles(vast)?.filter { it.type != "video/mp4" }))
    }
}
