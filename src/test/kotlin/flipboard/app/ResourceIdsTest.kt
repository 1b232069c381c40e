package flipboard.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The numeric ids of the first commit's R classes name the same resources in the app's resource table. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    private val resources = RuntimeEnvironment.getApplication().resources

    @Test
    fun firstCommitIdsResolveToTheirResources() {
        assertEquals("share_file_provider_authorities", resources.getResourceEntryName(R.string.share_file_provider_authorities))
        assertEquals("checkedColor", resources.getResourceEntryName(flipboard.gui.R.attr.checkedColor))
        assertEquals("white", resources.getResourceEntryName(flipboard.ads.R.color.white))
        assertEquals("omsdk_v1", resources.getResourceEntryName(flipboard.ads.R.raw.omsdk_v1))
        assertEquals("tw__activity_oauth", resources.getResourceEntryName(flipboard.twitter.R.layout.tw__activity_oauth))
        assertEquals(flipboard.gui.R.attr.checkedColor, flipboard.gui.R.styleable.FLChameleonImageView[flipboard.gui.R.styleable.FLChameleonImageView_checkedColor])
    }
}
