package flipboard.abtest

import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D.md H1: client and server experiment assignments are kept in prefs and reported as "id_group". */
@RunWith(RobolectricTestRunner::class)
class ExperimentManagerTest {
    @Test
    fun assignmentsAreKeptInPrefsAndReported() {
        val prefs = FlipboardManager.instance.prefs
        ExperimentManager.setClientExperiment("12", "a")
        // As sign-in saves the server's map; an assignment without a group is left out.
        ExperimentManager.saveServerExperiments(mapOf("101" to mapOf("group" to "2"), "102" to mapOf("group" to "")))
        assertEquals("12_a", prefs.getString("experiments_from_client", null))
        assertEquals(listOf("12_a", "101_2"), ExperimentManager.getClientExperimentList())

        prefs.edit().putString("experiments_from_server", """{"205":{"group":"1"}}""").commit()
        ExperimentManager.loadFromPrefs(prefs)
        assertEquals(listOf("12_a", "205_1"), ExperimentManager.getClientExperimentList())
    }
}
