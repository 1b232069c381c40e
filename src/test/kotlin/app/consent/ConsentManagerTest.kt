package app.consent

import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPUSNat
import com.sourcepoint.cmplibrary.model.exposed.UsNatConsent
import com.sourcepoint.cmplibrary.util.SpUtils
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.flipForwardTo
import testing.openSection
import testing.startHome

/** D.md D1: the consent the library holds is retrieved by the home's prompt chain and goes with each ad request. */
@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    private val store = StandIn.server.store

    @After
    fun forgetConsent() = ConsentManager.clearAllConsentData(RuntimeEnvironment.getApplication())

    @Test
    fun retrievedConsentGoesWithAdRequests() {
        SpUtils.storeConsents(SPConsents(usNat = SPUSNat(UsNatConsent(true, mapOf(
            "IABUSPrivacy_String" to JsonPrimitive("1YNN"), "IABGPP_HDR_GppString" to JsonPrimitive(" DBABLA~BVQqAAAAAgA "),
            "IABGPP_GppSID" to JsonPrimitive("7"))))))
        startHome()
        assertEquals(true, ConsentManager.isUsNatConsentComplete)
        openSection("sstream/photography").flipForwardTo { synchronized(store) { store.adQueries.any { it["feed_id"] == "sstream/photography" } } }
        val query = synchronized(store) { store.adQueries.first { it["feed_id"] == "sstream/photography" } }
        assertEquals("1YNN", query["ccpa_strings"])
        assertEquals("DBABLA~BVQqAAAAAgA", query["usnat_strings"])
        // Cleared consent leaves nothing to send.
        ConsentManager.clearAllConsentData(RuntimeEnvironment.getApplication())
        assertNull(ConsentManager.uspString)
    }
}
