package community

import app.community.CommunityJoinForm
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/** What a user does with a community group. */
class CommunityActions {

    /**
     * Tells the user only members of the group [section] can do this and offers to join: the join
     * form of the group in a bottom sheet, closed once the user joined.
     */
    fun showRequireMember(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        val form = CommunityJoinForm(activity, section, navFrom) { sheet.dismiss() }
        sheet.setContentView(form.view)
        sheet.show()
    }

    companion object {
        @JvmField
        val instance = CommunityActions()
    }
}
