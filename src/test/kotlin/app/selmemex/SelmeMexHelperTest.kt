package app.selmemex

import android.net.ConnectivityManager
import app.bloom.sync.LRAtsManager
import app.bloom.sync.LRAtsManagerHelper
import app.bloom.sync.getDatabase
import com.selmemex.ats.model.BloomFilterSyncStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.signInAsNewAccount
import testing.signOut
import testing.startHome
import java.io.File
import java.security.MessageDigest

/**
 * D.md E1 (through the identity SDK's steps, E2, and its Retrofit client, E5) and C.md J29: the identity envelope of
 * the reader's hashed email goes with the app's ad requests, as the identity service gives it.
 */
@RunWith(RobolectricTestRunner::class)
class SelmeMexHelperTest {
    private val store = StandIn.server.store
    private val initFailures = SelmeMexHelper::class.java.getDeclaredField("initFailures").apply { isAccessible = true }
    private val failuresBefore = initFailures.getInt(null)
    private val geolocationBefore = store.geolocation

    @After
    fun leaveAsFound() {
        signOut()
        LRAtsManager.resetSdk()
        initFailures.setInt(null, failuresBefore)
        store.geolocation = geolocationBefore
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** D.md E1: a signed-in reader's ad query carries the envelope the identity service gave for the email; signed out, none. */
    @Test
    fun adRequestCarriesTheEnvelopeOfTheReadersEmail() {
        val user = signInAsNewAccount("Erin Ames")
        startHome()
        openSection("sstream/science").flipForwardTo { page -> page.items.any { it.flintAd != null } }
        val query = synchronized(store) { store.adQueries.last { it["feed_id"] == "sstream/science" && it["user_id"] == user.uid.toString() } }
        val envelope = synchronized(store) { store.envelopes[sha256(user.email!!)] }
        assertEquals("selmemex.com,lr-$envelope", query["eids"])

        signOut()
        assertNull(runBlocking { SelmeMexHelper.getEnvelopeId() })
    }

    /** C.md J29: the geolocation places the device in a country the service's configuration doesn't enable: no envelope. */
    @Test
    fun deviceCountryNotEnabledGetsNoEnvelope() {
        store.geolocation = linkedMapOf("country" to "BR", "region" to "SP")
        val user = signInAsNewAccount("Bia Lopes")
        assertNull(runBlocking { SelmeMexHelper.getEnvelopeId() })
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Device country is not enabled in ATS placement.") })
        assertFalse(synchronized(store) { sha256(user.email!!) in store.envelopes })
    }

    /**
     * D.md E3 and E4: initialised for a reader, the SDK syncs the bloom filter of each deal the service lists as active
     * into a file listed in its database; offline, it syncs none and tells why.
     */
    @Test
    fun sdkStoresTheBloomFiltersOfTheActiveDeals() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        signInAsNewAccount("Olga Ortiz")
        runBlocking { SelmeMexHelper.getEnvelopeId() }
        await { LRAtsManagerHelper.syncStatus() != null }
        assertEquals(BloomFilterSyncStatus.ERROR, LRAtsManagerHelper.syncStatus())
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Unable to sync bloom filters. No internet connection.") })
        assertTrue(runBlocking { getDatabase()!!.bloomFilterDao().getAllBloomFilters() }.isEmpty())

        shadowOf(manager).setActiveNetworkInfo(network)
        signInAsNewAccount("Nils Berg")
        runBlocking { SelmeMexHelper.getEnvelopeId() }
        await { LRAtsManagerHelper.syncStatus() == BloomFilterSyncStatus.FULL }
        val filters = runBlocking { getDatabase()!!.bloomFilterDao().getAllBloomFilters() }
        assertEquals(listOf("news-readers", "tech-readers"), filters.map { it.dealId })
        filters.forEach { assertEquals(it.sizeInBytes, File(it.filePath!!).length()) }
    }
}
