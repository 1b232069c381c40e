package app.di

import flipboard.io.RequestLogger
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.awaitStartRequestsLogged
import java.util.Locale

/** D.md K4: a locale override goes into the content requests and the app's configuration until it is cleared. */
@RunWith(RobolectricTestRunner::class)
class LocaleOverrideManagerTest {
    @Test
    fun overrideIsUsedUntilCleared() {
        StandIn.pointAppAtServer()
        awaitStartRequestsLogged()
        try {
            // As the developer tools' locale dialog sets it.
            LocaleOverrideManager.currentLocaleOverride = "fr_FR"
            assertEquals("fr_FR", LocaleOverrideManager.getCurrentLocale())
            FlipboardManager.instance.configProvider.apiService.checkUsernameAvailability("k4").blockingFirst()
            assertEquals("fr_FR", RequestLogger().loadEntries().first { "checkUsername" in it.url }.url.toHttpUrl().queryParameter("locale"))
            val context = LocaleOverrideManager.applyLocaleOverride(RuntimeEnvironment.getApplication(), SettingsPreferences.settingsPrefs)
            assertEquals(Locale.FRANCE, context.resources.configuration.locales[0])
        } finally {
            // The override is the app's static: later tests read the system locale.
            LocaleOverrideManager.currentLocaleOverride = null
        }
        assertEquals(LocaleOverrideManager.getSystemLocale(), LocaleOverrideManager.getCurrentLocale())
    }
}
