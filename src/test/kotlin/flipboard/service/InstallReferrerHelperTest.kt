package flipboard.service

import android.app.Activity
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testing.ShadowCrashlytics
import testing.StandIn
import testing.await
import java.net.URLEncoder

private var referrer = ""

/** D.md S10: once the app is Ready the Play install referrer is read: its flip.it link lengthened, its campaign kept. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCrashlytics::class, InstallReferrerHelperTest.PlayStore::class])
class InstallReferrerHelperTest {
    /**
     * The Play Store's referrer service (not on the JVM host) answering [referrer]. Being only this test's, it
     * also gives the test a sandbox of its own, where the activity below is the process's first (FeatureFlags.Ready).
     */
    @Implements(className = "com.android.installreferrer.api.InstallReferrerClientImpl")
    class PlayStore {
        @Implementation
        fun startConnection(listener: InstallReferrerStateListener) =
            listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)

        @Implementation
        fun getInstallReferrer() = ReferrerDetails(Bundle().apply {
            putString("install_referrer", referrer)
            putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000)
        })

        @Implementation
        fun endConnection() {}
    }

    @Test
    fun referrerIsReadOnceTheAppIsReady() {
        val server = StandIn.pointAppAtServer()
        synchronized(server.store) { server.store.uploads["short-s10"] = "https://example.com/long".toByteArray() }
        referrer = "utm_campaign=spring&utm_source=mail&flipit=" + URLEncoder.encode(server.baseUrl + "s/s10", "UTF-8")
        InstallReferrerHelper.readInstallReferrer(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(Activity::class.java).create()
        val settings = SettingsPreferences.settingsPrefs
        await { settings.getString("key_playstore_flipit_redirect", null) != null }
        assertEquals("https://example.com/long", settings.getString("key_playstore_flipit_redirect", null))
        assertEquals("spring", settings.getString("campaign", null))
        assertTrue(SettingsPreferences.noBackupPrefs.getBoolean("pref_install_referrer_is_read", false))
    }
}
