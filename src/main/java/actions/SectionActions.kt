package actions

import ads2.ActivityNavigator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.WebActions
import app.prefs.ViewUtils
import observers.EmptyConsumer

/**
 * Actions on a section from its info screens: open its author's profile, share its link.
 */
object SectionActions {

    /** Opens the profile of [authorUid], or of the section's author when that is null. */
    fun openAuthorProfile(activity: FlipboardActivity, section: Section, authorUid: String?, navFrom: String) {
        val uid = authorUid ?: section.getAuthorUserId() ?: return
        ActivityNavigator.openProfile(activity, uid, navFrom)
    }

    /** Shares the section's short link through the share sheet, as the magazine cover does. */
    fun shareSection(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String?) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val title = section.getTitle()
        if (account == null || title == null) {
            ViewUtils.showToast(activity, R.string.share_error_generic)
            return
        }
        FlipboardManager.instance.configProvider
            .shortenSection2(activity, section.getRemoteId(), title, section.getImageUrl(), false, null)
            .doOnNext { (url, imageUrl) ->
                WebActions.openShareDialog(activity, account.name, title, url, imageUrl, section.getRemoteId(), section.getSectionTopic(), navFrom)
            }
            .subscribe(EmptyConsumer())
    }
}
