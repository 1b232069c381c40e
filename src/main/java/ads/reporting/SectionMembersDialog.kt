/*
 * Opens the section's members list in a bottom sheet and logs its usage; logEditTap separately
 * logs a magazine edit tap. The sheet first shows at two thirds of the activity's content height.
 * Swiping is disabled while it shows and restored on dismiss. Two events are sent: a fast section
 * switcher tap and a view_all_members click.
 */
package ads.reporting

import app.community.ContributorsSection
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import analytics.UsageEvents

private fun logSwitcherTap(section: Section) {
    val event = UsageEvents.createForSection(EventCategory.section, EventAction.tap_fast_section_switcher, section)
    event.submit()
}

fun logEditTap(section: Section, navFrom: String, subsections: List<TopicInfo>? = null) {
    val event = UsageEvents.createForSection(EventCategory.magazine, EventAction.tap_edit, section)
    event.set(CommonEventData.nav_from, navFrom)
    if (subsections != null) {
        // Subsection remote ids joined by commas, so ids a and b give "a,b".
        event.set(CommonEventData.target_id, subsections.joinToString(separator = ",") { it.remoteid })
    }
    event.submit()
}

fun showMembersDialog(activity: FlipboardActivity, section: Section, navFrom: String) {
    val dialog = BottomSheetDialog(activity)
    // A content height of 1200 px gives a peek height of 800.
    dialog.behavior.peekHeight = (activity.contentView2.height * 2f / 3f).toInt()
    val membersView = ContributorsSection(activity, section).view
    dialog.setContentView(membersView)
    dialog.setOnDismissListener { activity.restoreSwipeState() }
    dialog.show()
    // Swiping is turned off after the sheet is shown; the dismiss listener set above turns it back
    // on.
    activity.setSwipeEnabled(false, false)

    logSwitcherTap(section)

    UsageEvent.create(EventAction.click, EventCategory.general).apply {
        set(CommonEventData.method, "view_all_members")
        set(CommonEventData.type, section.type)
        set(CommonEventData.section_id, section.sectionId)
        set(CommonEventData.nav_from, navFrom)
    }.submit()
}

/** The members sheet under the name its callers use. */
object SectionMembersDialog {
    /**
     * Lets Java callers reach the top-level function as a static method.
     */
    @JvmStatic
    fun showMembersDialog(activity: FlipboardActivity, section: Section, navFrom: String) = ads.reporting.showMembersDialog(activity, section, navFrom)
}
