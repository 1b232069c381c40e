package ads.reporting

import android.content.Intent
import androidx.fragment.app.DialogFragment
import customfeed.CustomFeedPresenter
import dialogs.DialogBuilder
import dialogs.DialogListener
import flipboard.activities.EditProfileActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import observers.EmptyConsumer
import text.subscribeOnIo

/**
 * Actions on a board or section of the user: its edit options, hiding a franchise from a feed,
 * and reloading the boards built on a topic.
 */
object SectionBoardActions {

    private val log = Logger.create("section_board_actions")

    /**
     * Opens the editor of an editable section: the user's own profile opens the profile editor, a
     * board opens the custom feed editor with the board. Other sections (and null) have no options.
     */
    @JvmStatic
    fun showSectionOptions(activity: FlipboardActivity, section: Section?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        if (section == null) {
            return
        }
        if (section.isProfile() && section.isOwned()) {
            activity.startActivity(Intent(activity, EditProfileActivity::class.java))
        } else if (section.isBoard()) {
            CustomFeedPresenter.launchWithSection(activity, section, navFrom)
        } else {
            return
        }
        val event = UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.section, navFrom)
        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
        event.set(UsageEvent.CommonEventData.type, section.getFeedType())
        event.set(UsageEvent.CommonEventData.method, navMethod)
        event.submit()
    }

    /**
     * Asks whether to hide the franchise [item] of [section]; on yes the item is hidden and the
     * server is told the user wants less of the franchise's section ([link]) in this feed.
     */
    @JvmStatic
    fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, item: FeedItem, link: FeedSectionLink, dialogTitle: String) {
        DialogBuilder().apply {
            setTitle(dialogTitle)
            setMessage(R.string.hide_franchise_alert_message)
            setPositiveButton(R.string.hide_confirm_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : DialogListener() {
                override fun onPositiveClicked(dialog: DialogFragment) {
                    FlipboardManager.instance.user.hideItem(item)
                    FlipboardManager.instance.configProvider.apiService
                            .negativePreferences("section", link.remoteid, section.getRemoteId(), System.currentTimeMillis(), false)
                            .subscribeOnIo()
                            .subscribe(EmptyConsumer())
                    val event = UsageEvent.create(UsageEvent.EventAction.show_less, UsageEvent.EventCategory.item, UsageEvent.NAV_FROM_FRANCHISE_OPT_OUT)
                    event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                    event.set(UsageEvent.CommonEventData.target_id, link.remoteid)
                    event.submit()
                }
            })
            show(activity, "hide_franchise")
        }
    }

    /**
     * Reloads the user's boards whose root topic is [topic], after the user's follows of it
     * changed, so their board info (version, topics) matches the server's.
     */
    @JvmStatic
    fun loadRelatedBoardsForTopic(topic: Section, navFrom: String) {
        val boards = FlipboardManager.instance.user.sections.filter {
            it.isBoard() && Section.remoteIdsMatch(it.getMeta().getRootTopic(), topic.getRemoteId())
        }
        log.info("reloading %d boards of topic %s (from %s)", boards.size, topic.getRemoteId(), navFrom)
        for (board in boards) {
            FlipboardManager.instance.configProvider.fetchBoardsForSection(board)
                    .subscribeOnIo()
                    .subscribe(EmptyConsumer())
        }
    }
}
