/*
 * Helper functions for group magazines, covering four flows. The first removes the current user
 * from a magazine's contributors after a confirmation dialog. The second shows a one-time snackbar
 * prompt, tracked by a JSON list of remote ids stored in preferences. The third accepts a
 * contributor invite: acceptInvite may go through requireLoginForInvite, launchLoginForInvite and
 * onLoginResult, then calls acceptContributorInvite, which on success leads to onInviteAccepted
 * and the caller's onSuccess, or on failure shows showInviteAlert. The fourth attaches a magazine
 * to a topic board, finding the board or creating it first.
 */
package flipboard.gui.section

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import common.SharedPrefsHelper
import dialogs.DialogBuilder
import dialogs.DialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AppDialog
import flipboard.io.SectionObservables
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.Invite
import flipboard.service.BoardFeedRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.service.SettingsPreferences.getSettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.MagazineHelper
import invites.InviteService
import invites.acceptInvite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.LoginResult
import observers.EmptyConsumer
import rx.ioToMain
import text.subscribeOnIo
import ads2.SignInManager
import utils.showActionSnackbar

fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    var sectionRemoteId = section.remoteId
    // Normalizes the id to the "auth/" form that the user's magazines are looked up by; "xyz"
    // becomes "auth/xyz", while "auth/xyz" stays as it is.
    if (!sectionRemoteId.startsWith("auth/")) {
        sectionRemoteId = "auth/$sectionRemoteId"
    }
    // Each of these early returns exits silently, so no dialog appears unless the magazine, its
    // target and the user's own contributor entry all exist.
    val magazine = FlipboardManager.instance.user.findAnyMagazine(sectionRemoteId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val currentUserUid = FlipboardManager.instance.user.uid
    // The user is matched by uid; a null contributors list also gives null and ends the flow.
    val contributor: Commentary? =
        section.contributors?.let { contributors ->
            contributors.find { it.userid == currentUserUid }
        }
    contributor ?: return
    DialogBuilder().run {
        setTitle(R.string.action_sheet_remove_self_from_contributors)
        setMessage(activity.getString(R.string.remove_self_from_contributors_alert_message_format).format(section.title))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
        // The removal request is sent only on a positive press; cancelling does nothing, and the
        // callback handles the server result.
        setPositiveAction(object : DialogListener() {
            override fun positivePressed(dialog: DialogFragment) {
                section.removeContributor(magazineTarget, contributor, ContributorRemovalCallback(magazine, section, activity))
            }
        })
        show(activity, "remove_self_from_contributors")
    }
}

fun showGroupMagazinePromptIfNeeded(activity: FlipboardActivity, section: Section) {
    // The list is read fresh on every call, so it reflects ids removed by earlier calls or by
    // removeFromPromptList.
    val promptList = loadPromptList()
    var showPrompt = false
    // Scans the whole list, so the result equals a contains check.
    promptList.forEach {
        if (it == section.remoteId) showPrompt = true
    }
    if (showPrompt) {
        activity.getContentView2()
            .showActionSnackbar(activity, R.string.group_magazine_prompt_message, R.string.view) { view ->
            openMagazineFromPrompt(activity, section, view)
        }
        // Removes one occurrence of the id and saves the list, so a single stored entry triggers
        // the snackbar only once.
        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}

private fun openMagazineFromPrompt(flipboardActivity: FlipboardActivity, section: Section, view: View) {
    // Opens the magazine and logs a view event for it; the tapped view is not used.
    MagazineHelper.openSmartMagazine(flipboardActivity, section)
    MagazineHelper.submitViewEvent(section)
}


fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    // runs once the invite was accepted: refreshes data, shows a confirmation and calls onSuccess
    fun acceptInviteAndNotify() {
        onInviteAccepted(activity, inviteId, section)
        onSuccess.invoke()
    }

    // Nothing happens if InviteService has no invite for this id. With a pending account, the user
    // must log in before the invite is accepted.
    val invite = InviteService.getInstance().getInvite(inviteId)
    if (invite != null) {
        if (SignInManager.hasPendingAccount()) {
            requireLoginForInvite(activity, invite) {
                acceptContributorInvite(activity, section, invite) {
                    acceptInviteAndNotify()
                }
            }
        } else {
            acceptContributorInvite(activity, section, invite) {
                acceptInviteAndNotify()
            }
        }
    }
}


private fun acceptContributorInvite(flipboardActivity: FlipboardActivity, section: Section, invite: Invite, onSuccess: () -> Unit) {
    // The usage event is submitted before the request, so it is logged whatever the outcome.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    // Starts on IO but switches to Main for the accept call. If the invite lacks a target or a
    // token, nothing runs: no alert is shown and onSuccess is not called.
    flipboardActivity.lifecycleScope.launch(Dispatchers.IO) {
        invite.magazineTarget?.let { magazineTarget ->
            invite.inviteToken?.let { inviteToken ->
                withContext(Dispatchers.Main) {
                    val result = InviteService.getInstance().acceptInvite(flipboardActivity, magazineTarget, inviteToken)
                    // Only a non-null result with isSuccess true counts as success; a null result
                    // shows the generic alert.
                    if (result?.isSuccess == true) {
                        onSuccess.invoke()
                    } else {
                        showInviteAlert(flipboardActivity, result?.errorMessage)
                    }
                }
            }
        }
    }
}

private fun showInviteAlert(activity: FlipboardActivity, displayMessage: String?) {
    // Posts to the UI thread, so callers may invoke this from any thread.
    activity.runOnUiThread {
        DialogBuilder().run {
            setTitle(R.string.accept_invite_alert_title)
            // A null or empty server message falls back to the generic alert text.
            if (displayMessage != null && displayMessage.isNotEmpty()) {
                setMessage(displayMessage)
            } else {
                setMessage(R.string.accept_invite_alert_message)
            }
            setPositiveButton(R.string.ok_button)
            show(activity.supportFragmentManager, "accept_invite")
        }
    }
}

/**
 * Emits 1 on success and 0 on error, because onErrorReturn turns a failed request into a value;
 * the usage event then records that count as its success field. The board's current toc version is
 * sent with the request.
 */
private fun updateBoardAddMagazines2(board: Section, magazine: Section, target_id: String) =
    FlipboardManager.instance.configProvider.apiService
        .updateBoardAddMagazines(board.boardId, listOf(magazine.remoteId), board.tocSection.version)
        .ioToMain()
        .map { 1 } // success
        .onErrorReturn { 0 } // error
        .doOnNext { successCount ->
            UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                .set(
                    UsageEvent.CommonEventData.type,
                    if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
                )
                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteId)
                .set(UsageEvent.CommonEventData.target_id, target_id)
                .set(UsageEvent.CommonEventData.section_id, board.remoteId)
                .set(UsageEvent.CommonEventData.success, successCount)
                .submit()

        }

private fun savePromptList(promptList: MutableList<String>) {
    val json = JsonUtils.toJson(promptList)
    // Stores the list as JSON under the key that loadPromptList reads.
    FlipboardManager.instance.prefs.edit().putString("group_magazine_prompt_list", json).apply()
}

private fun loadPromptList(): MutableList<String> {
    // returns the stored prompt list, or an empty one if nothing is stored
    val settingsPrefs = getSettingsPrefs()
    // A missing or blank value gives an empty mutable list; if parsing returns null, the !!
    // throws.
    val json = SharedPrefsHelper.stringOrNull(settingsPrefs, "group_magazine_prompt_list")
    return if (json.isNullOrBlank()) mutableListOf () else JsonUtils.fromJson(
        json,
        object : TypeToken<MutableList<String>>() {})!!
}

/**
 * Loads all boards and reuses the first one whose root topic remote id matches rootTopicId;
 * otherwise it creates a board for that topic. Either way, the magazine is then added to the
 * board. The gallery is started only when the chain completes.
 */
fun createBoardForTopic(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, topicTitle: String?) {
    FlipboardManager.instance.configProvider
        .allBoards
        .ioToMain()
        .flatMap { response: BoardsResponse ->
            val foundBoard = response.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
            if (foundBoard != null) {
                val board = Section(foundBoard)
                updateBoardAddMagazines2(board, magazineSection, rootTopicId)
            } else {
                val createBoardApi = FlipboardManager.instance.configProvider.apiService.createBoardWithRootTopic(
                    topicTitle,
                    rootTopicId,
                    listOf(rootTopicId)
                )
                    .map { response: BoardsResponse -> Section(response.results.firstOrNull()) }
                    .subscribeOnIo()
                // After creation, it posts a board feed request, logs a successful board event and
                // subscribes to the new section's observable, then adds the magazine.
                createBoardApi.flatMap { boardSection: Section ->
                    UserData.eventBus.post(BoardFeedRequest(FlipboardManager.instance.user, boardSection.remoteId))
                    MagazineHelper.submitBoardEvent("topical_board", 1, "home_carousel", boardSection.tocSection)
                    SectionObservables.observableFor(boardSection, "board_creation")
                        .subscribe(EmptyConsumer())
                    updateBoardAddMagazines2(boardSection, magazineSection, rootTopicId)
                }.doOnError { MagazineHelper.submitBoardEvent("topical_board", 0, "home_carousel") }
            }
        }
        .doOnComplete { MagazineHelper.startGalleNexFromSection(activity, magazineSection, rootTopicId, "magazine_create") }
        .subscribe(EmptyConsumer())
}


private fun onInviteAccepted(activity: FlipboardActivity, inviteId: String, section: Section) {
    // On first launch, it marks the launch done and fetches default sections before the magazine
    // refetch below.
    if (FlipboardManager.instance.isFirstLaunch) {
        FlipboardManager.instance.markFirstLaunchDone()
        FlipboardManager.instance.user.fetchDefaultSections()
    }
    FlipboardManager.instance.user.fetchMagazines()

    // The accepted invite is removed from InviteService, and the section is refreshed to show the
    // new contributor state.
    InviteService.getInstance().removeInvite(inviteId)
    // The true flag is passed here, whereas the contributor-removal callback passes false.
    FeedUpdater.refreshSection(section, true, false)
    DialogBuilder().run {
        setTitle(R.string.accept_invite_success_title)
        setMessage(R.string.accept_invite_success_subtitle)
        setPositiveButton(R.string.accept_invite_success_positive_button)
        show(activity.supportFragmentManager, "invite_accepted_cta")
    }
}

/**
 * Removes the id without showing any prompt, using the same load-then-save steps as
 * showGroupMagazinePromptIfNeeded.
 */
fun removeFromPromptList(remoteId: String) {
    val promptList = loadPromptList()
    promptList.remove(remoteId)
    savePromptList(promptList)
}

fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    DialogBuilder().run {
        setTitle(R.string.accept_invite_alert_title)
        // The message comes from the invite itself, not from a server reply.
        setMessage(invalidInvite.inviteFailureMessage)
        setPositiveButton(R.string.ok_button)
        show(activity.supportFragmentManager, "invalid_invite_failure_display")
    }
}

private fun requireLoginForInvite(
    activity: FlipboardActivity,
    invite: Invite,
    onUserLoginSuccess: () -> Unit
) {
    // A null title is replaced by an empty string in the description.
    val title = invite.title

    val dialog = AppDialog.Factory.createFromText(
        activity,
        activity.getString(R.string.accept_invite_logged_out_title),
        activity.getString(R.string.accept_invite_logged_out_description, title ?: ""),
        false
    )

    // Continue starts the login flow; the cancel action below has no handler, so declining leaves
    // the invite unaccepted.
    dialog.setPrimaryAction(R.string.continue_button) {
        launchLoginForInvite(activity) {
            onUserLoginSuccess.invoke()
        }
    }

    dialog.setSecondaryAction(R.string.cancel_button)
    dialog.show()
}

private fun launchLoginForInvite(activity: FlipboardActivity, onUserLoginSuccess: () -> Unit) {
    // The login activity is started with the "invite" source; its result is delivered to the
    // lambda, not to the activity's own result handling.
    AccountLoginActivity.startForResult(
        activity,
        "invite",
        requestCode = 10026) { result -> onLoginResult(onUserLoginSuccess, result) }
}

private fun onLoginResult(onUserLoginSuccess: (() -> Unit)?, result: LoginResult) {
    // Only a successful login continues the invite flow; a failed or cancelled login ends it
    // without any message.
    if (result.isSuccess) {
        onUserLoginSuccess?.invoke()
    }
}
