/*
 * Handles the server's reply to a request that removes the current user from a magazine's
 * contributors. A failure shows the please-try-again-later toast. A success refetches the user's
 * magazines, then either refreshes the section or closes the activity, depending on whether the
 * magazine is still visible.
 */
package flipboard.gui.section

import androidx.lifecycle.lifecycleScope
import app.prefs.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.launch

/**
 * Handles the result of removing the current user from a section's contributor list.
 */
class ContributorRemovalCallback(private val magazine: Magazine, private val section: Section, private val activity: FlipboardActivity)
    : FlapApi.Callback<Map<String, Any>> {

    private fun finishActivity(activity: FlipboardActivity) {
        activity.finish()
    }

    /**
     * The toast is launched in the activity's lifecycleScope, which runs on the main dispatcher,
     * so it is shown on the UI thread and is dropped if the activity is already destroyed.
     */
    override fun onError(msg: String?) {
        activity.lifecycleScope.launch {
            ViewUtils.showToast(activity, R.string.please_try_again_later)
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        // properly relay changes to user's magazines list
        FlipboardManager.instance.run {
            user.fetchMagazines()
            // If the magazine is still visible, the screen stays open and only the section is
            // refreshed; the two false flags are passed through to FeedUpdater unchanged.
            if (magazine.isMagazineVisible) {
                FeedUpdater.refreshSection(section, false, false)
            } else if (activity.isResumed) {
                runFunctionOnMainThread { finishActivity(activity) }
            }
        }
    }
}
