/*
 * Opens the explore screen, optionally at a content-guide group. In phone mode it uses the
 * carousel activity; otherwise it uses the tablet table-of-contents activity with the OPEN_EXPLORE
 * action.
 */
package ads2

import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager

object ExploreNavigator {
    @JvmStatic
    fun openExplore(context: Context, targetContentGuideGroupId: String?, navFrom: String) {
        val intent = if (FlipboardManager.getInstance3().isPhoneMode) {
            HomeCarouselActivity.buildIntent(context, navFrom, HomeCarouselActivity.Action.ContentGuideGroupAction(targetContentGuideGroupId))
        } else {
            // CLEAR_TOP finishes any activities stacked above an existing instance in the task, so
            // that instance receives the intent instead of a new copy being pushed.
            TabletTocActivity.buildIntent(context, navFrom, TabletTocActivity.TocAction.OPEN_EXPLORE, targetContentGuideGroupId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }
}
