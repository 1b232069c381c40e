package ads.reporting

import ads2.ActivityNavigator
import android.app.PendingIntent
import android.content.Intent
import app.gallenex.GalleNexPresenter
import app.melsarix.SectionActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.SectionMenus
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.InviteContributorReceiver
import io.reactivex.rxjava3.core.Observable
import reactive.Optional

/**
 * Opens the screens of a user's magazines and boards (editor, menu, creation) and submits the
 * usage events of their creation and edits. A success argument is 1 for success and 0 for failure.
 */
object MagazineHelper {

    private const val REQUEST_CREATE_MAGAZINE = 1339

    /** Opens the editor of the user's [magazine] behind [section]. */
    @JvmStatic
    fun showMagazineMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        activity.startActivity(GalleNexPresenter.createEditIntent(activity, section, magazine, navMethod, navFrom))
    }

    /**
     * Shows the overflow menu of [section]: the board or magazine entries, then the section's own
     * entries (the delete entry only when [allowShowDeleteAction]). On the magazine's cover, which
     * takes the place of the page's toolbar, it also holds the toolbar's "Leave as contributor".
     */
    @JvmStatic
    fun openSectionMenu(activity: FlipboardActivity, section: Section, allowShowDeleteAction: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val menu = OverflowMenu(activity, activity.window.decorView)
        if (section.isBoard() || section.isInBoard()) {
            SectionMenus.addBoardItems(menu, activity, section, navMethod, navFrom) { }
        } else if (section.isMagazine()) {
            SectionMenus.addMagazineItems(menu, activity, section, navMethod, navFrom) { }
            val user = FlipboardManager.instance.user
            if (!section.isOwnedBy(user) && user.isContributorSection(section)) {
                menu.addItemById(R.string.action_sheet_remove_self_from_contributors) { tryRemoveSelfFromContributors(activity, section) }
            }
        }
        SectionActions.addSectionItems(menu, activity, section, navMethod, navFrom, allowShowDeleteAction)
        menu.show()
    }

    /** Opens the screen that creates a group magazine (the action of the group magazine tip). */
    @JvmStatic
    fun onActivityResult(activity: FlipboardActivity, navFrom: String?) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, navFrom ?: "", REQUEST_CREATE_MAGAZINE)
    }

    /** Opens the screen that adds [magazineSection] to a board built on the topic [rootTopicId]. */
    @JvmStatic
    fun startGalleNexFromSection(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, false, navFrom, REQUEST_CREATE_MAGAZINE, rootTopicId = rootTopicId, sectionId = magazineSection.getSectionId())
    }

    /** Opens the section of [magazine]. */
    @JvmStatic
    fun openMagazine(magazine: Magazine, activity: FlipboardActivity, navMethod: UsageEvent.MethodEventData?, navFrom: String) {
        ActivityNavigator.openSection(activity, magazine.remoteid, navFrom)
    }

    /** Opens the section of a smart magazine (one the user was prompted about). */
    @JvmStatic
    fun openSmartMagazine(activity: FlipboardActivity, section: Section) {
        ActivityNavigator.openSection(activity, section.getSectionId(), "group_magazine_prompt")
    }

    /** The user's board whose id is [feedId], when the user has one. */
    @JvmStatic
    fun findSmartMagazine(feedId: String): Observable<Optional<TocSection>> =
            FlipboardManager.instance.configProvider.allBoards
                    .map { response -> Optional(response.results.firstOrNull { it.remoteid == feedId }) }

    /**
     * Invites people to contribute to the magazine of [section]: the system share sheet with the
     * magazine's link; the app the user shares through is logged by [InviteContributorReceiver].
     */
    @JvmStatic
    fun inviteContributors(activity: FlipboardActivity, section: Section, magazine: Magazine?, navFrom: String) {
        val link = section.getFeedUrl() ?: return
        val remoteId = magazine?.remoteid ?: section.getRemoteId()
        submitInviteEvent(EventAction.tap_invite_contributor, remoteId, null, link, navFrom)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, section.getTitle())
            .putExtra(Intent.EXTRA_TEXT, section.getTitle()?.let { "$it\n$link" } ?: link)
        val chosen = PendingIntent.getBroadcast(
            activity, 0, InviteContributorReceiver.createIntent(activity, remoteId, null, link, navFrom),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.add_contributors_title), chosen.intentSender))
    }

    /** A change of [section] on the user's home ([eventType]: add_to_home, remove_from_home). */
    @JvmStatic
    fun logSectionAction(section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String?, success: Int) {
        UsageEvent.create(EventAction.edit_home, EventCategory.section).apply {
            set(CommonEventData.section_id, section.getRemoteId())
            set(CommonEventData.type, eventType)
            set(CommonEventData.method, navMethod)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.success, success)
        }.submit()
    }

    /** The user opened [section]. */
    @JvmStatic
    fun submitViewEvent(section: Section) {
        UsageEvent.create(EventAction.viewed, EventCategory.section).apply {
            set(CommonEventData.section_id, section.getRemoteId())
            set(CommonEventData.type, section.getFeedType())
        }.submit()
    }

    /** An edit ([type]) of the magazine or board of [section]. */
    @JvmStatic
    fun submitEditUsage(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String?, success: Int) {
        UsageEvent.create(EventAction.edit, EventCategory.magazine).apply {
            set(CommonEventData.section_id, section.getRemoteId())
            set(CommonEventData.type, type)
            set(CommonEventData.method, navMethod)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.success, success)
        }.submit()
    }

    @JvmStatic
    fun trackMagazineEdit(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String?, success: Int) =
            submitEditUsage(section, type, navMethod, navFrom, success)

    /** The creation of a board of [type]; [board] is the created board. */
    @JvmStatic
    @JvmOverloads
    fun submitBoardEvent(type: String, success: Int, navFrom: String?, board: TocSection? = null) =
            logBoardCreated(type, success, navFrom, board?.title, board?.remoteid)

    @JvmStatic
    @JvmOverloads
    fun logBoardCreated(type: String, success: Int, navFrom: String?, title: String? = null, boardId: String? = null) {
        UsageEvent.create(EventAction.create, EventCategory.section).apply {
            set(CommonEventData.type, type)
            set(CommonEventData.success, success)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.magazine_name, title)
            set(CommonEventData.section_id, boardId)
        }.submit()
    }

    /** The creation of a magazine of [visibility]. */
    @JvmStatic
    @JvmOverloads
    fun submitVisibilityEvent(visibility: MagazineVisibility, success: Int, navFrom: String?, descriptionLength: Int?, magazineId: String? = null, title: String? = null) {
        UsageEvent.create(EventAction.create, EventCategory.magazine).apply {
            set(CommonEventData.type, if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            set(CommonEventData.success, success)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.number_items, descriptionLength)
            set(CommonEventData.magazine_id, magazineId)
            set(CommonEventData.magazine_name, title)
        }.submit()
    }

    @JvmStatic
    @JvmOverloads
    fun trackMagazineCreate(visibility: MagazineVisibility, success: Int, navFrom: String?, descriptionLength: Int?, magazineId: String? = null, title: String? = null) =
            submitVisibilityEvent(visibility, success, navFrom, descriptionLength, magazineId, title)
}
