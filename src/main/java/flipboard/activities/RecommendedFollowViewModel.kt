/*
 * Backs the recommended-follow screen by handing out the Branch referral data from the injected
 * BranchProvider and by recording enter and exit usage events. Both events are tagged
 * recommended_follow under the branch_firstlaunch category, with nav_from set to firstlaunch.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import app.feed.BranchDeepLinkProperties
import com.flipboard.branch.BranchProvider
import flipboard.toolbox.usage.UsageEvent

class RecommendedFollowViewModel(
    private val branchProvider: BranchProvider
) : ViewModel() {
    fun getBranchData(context: Context): BranchDeepLinkProperties? {
        return branchProvider.getReferringParams(context)
    }

    fun trackRecommendedFollowEnter() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.branch_firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.submit()
    }

    fun trackRecommendedFollowExit(success: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.branch_firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
        // The outcome goes into the event as the number 1 or 0, not as a boolean.
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.submit()
    }
}
