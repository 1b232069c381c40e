package flipboard.service

import flipboard.model.ConfigContentGuide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await

/** D.md S9: the content guide is downloaded through StaticFileCache, parsed and published with its editions. */
@RunWith(RobolectricTestRunner::class)
class ContentGuideManagerTest {
    @Test
    fun contentGuideIsLoadedAndItsEditionsPublished() {
        StandIn.pointAppAtServer()
        // Validators of another test's copy (the settings prefs outlive the app here) would ask for a 304.
        SettingsPreferences.settingsPrefs.edit().remove("ETag-contentGuide.json").remove("LastModified-contentGuide.json").commit()
        val posted = mutableListOf<ContentGuideHolder>()
        ContentGuideManager.contentGuideSubject.events().subscribe { posted += it }
        var guide: ConfigContentGuide? = null
        ContentGuideManager.getContentGuide().subscribe { guide = it.value }
        await { guide != null }
        assertEquals(listOf("en_US", "en_GB"), ContentGuideManager.editions.map { it.locale })
        assertEquals("en_US", ContentGuideManager.selectedEdition?.locale)
        assertEquals(1, posted.size)
    }
}
