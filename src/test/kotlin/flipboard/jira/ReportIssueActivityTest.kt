package flipboard.jira

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.StandIn
import testing.await
import testing.next
import testing.tap
import testing.views

/** A.md J1 at its entry (no menu opens it): a report from no section is sent to the tracker with its attachments, and the key is shown; the next report keeps the reporter. */
@RunWith(RobolectricTestRunner::class)
class ReportIssueActivityTest {
    private val store = StandIn.server.store

    /** Picks the suggestion at [index] of those the field shows, as a tap on it does. */
    private fun pick(field: AutoCompleteTextView, index: Int = 0) {
        await { field.isPopupShowing }
        ShadowLooper.idleMainLooper()
        field.listSelection = index
        field.performCompletion()
    }

    /** A pick-only field opens its list on a tap of its dropdown arrow. */
    private fun openList(field: AutoCompleteTextView) =
        tap(generateSequence(field.parent) { it.parent }.filterIsInstance<TextInputLayout>().first().findViewById(R.id.text_input_end_icon))

    @Test
    fun sendFilesTheIssueWithItsAttachments() {
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ReportIssueActivity.launch(host, null, null, null)
        val report = next(ReportIssueActivity::class.java)
        val reporter = report.findViewById<AutoCompleteTextView>(R.id.report_issue_reporter_input)
        reporter.setText("Sam")
        pick(reporter)
        report.findViewById<AutoCompleteTextView>(R.id.report_issue_area_input).apply { openList(this); pick(this) }
        report.findViewById<AutoCompleteTextView>(R.id.report_issue_type_input).apply { openList(this); pick(this, 1) }
        report.findViewById<TextView>(R.id.report_issue_summary_input).text = "Cover page blank"
        report.findViewById<TextView>(R.id.report_issue_description_input).text = "The cover shows nothing."
        val before = synchronized(store) { store.issues.size }
        tap(report.findViewById<View>(R.id.report_issue_send_button))
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; views(dialog?.window?.decorView ?: return@await false).any { it is TextView && it.text.startsWith("Success! Issue filed as") } }
        val issue = synchronized(store) { store.issues.drop(before).single() }
        assertTrue(views(dialog!!.window!!.decorView).any { it is TextView && it.text == "Success! Issue filed as ${issue.key}" })
        assertEquals("jira-1002", issue.fields.getAsJsonObject("reporter").get("id").asString)
        assertEquals(IssueType.FEATURE.id, issue.fields.getAsJsonObject("issuetype").get("id").asString)
        assertTrue(synchronized(store) { issue.attachments.map { it.filename } }.containsAll(listOf("history.json", "userSharedPrefs.json", "apiRequests.json", "networkInfo.json")))
        // The next report starts with the reporter picked this time
        ReportIssueActivity.launch(host, null, null, null)
        val again = next(ReportIssueActivity::class.java)
        assertEquals("Sam Ortiz", (again.findViewById<ViewGroup>(R.id.report_issue_reporter_chip_group).getChildAt(0) as Chip).text)
    }
}
