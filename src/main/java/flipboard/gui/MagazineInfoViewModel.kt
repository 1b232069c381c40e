/*
 * Holds the state of a magazine info screen as state flows and Compose states, filled from a
 * Section and then refreshed from a repository. setSection has to run first, because it resolves
 * the magazine target and the "auth/" id that the later calls read. It copies title, image,
 * description, ownership, following and contributor data from the section, then picks the follow
 * and contributor actions from those flags. refreshMagazine reloads the same data by the stored
 * target, and it runs again after a contributor is removed or when the magazine section screen
 * calls back. The other methods pass user actions on to the signed-in user, section helpers or the
 * notification subscription call.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.Author
import flipboard.model.invalidInvite
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import invites.InviteService

import magazines.MagazineRepository

import mappers.CommentaryMapper

import actions.SectionActions

import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableStateFlow

import app.gallenex.GalleNexPresenter

/**
 * magazineRepository supplies magazine details and contributors, while coreMagazineRepository is
 * used only for the notification status and subscription updates.
 */
class MagazineInfoViewModel(
    private val magazineRepository: MagazineRepository,
    private val coreMagazineRepository: MagazineRepository,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit
) : ViewModel() {

    /**
     * computeFollowAction picks one of these values, and Owner takes priority over Unfollow, which
     * takes priority over Follow.
     */
    enum class FollowAction { Follow, Unfollow, Owner, None }
    enum class ContributorAction { InviteOthers, Leave, Verify, None }

    /**
     * This stays null until setSection resolves a target, and while it is null both
     * refreshMagazine and removeContributorById do nothing.
     */
    private val _magazineTarget = MutableStateFlow<String?>(null)
    val magazineTarget: MutableStateFlow<String?> = _magazineTarget

    private val _authTarget = mutableStateOf<String?>(null)
    val authTarget: MutableState<String?> = _authTarget

    private val _title = MutableStateFlow("")
    val title: MutableStateFlow<String> = _title

    private val _imageUrl = MutableStateFlow<String?>(null)
    val imageUrl: MutableStateFlow<String?> = _imageUrl

    private val _description = MutableStateFlow("")
    val description: MutableStateFlow<String> = _description

    private val _canFollow = MutableStateFlow(false)
    val canFollow: MutableStateFlow<Boolean> = _canFollow

    /**
     * Callers read this only through isAuthorFlag, and it is also the value that grants
     * InviteOthers.
     */
    private val _isAuthor = MutableStateFlow(false)

    private val _isFollowing = MutableStateFlow(false)

    /**
     * setContributors derives this from whether the signed-in user appears in the contributor
     * list.
     */
    private val _isContributor = MutableStateFlow(false)

    private val _contributors = MutableStateFlow<List<Commentary>>(emptyList())
    val contributors: MutableStateFlow<List<Commentary>> = _contributors

    private val _currentContributor = MutableStateFlow<Commentary?>(null)
    val currentContributor: MutableStateFlow<Commentary?> = _currentContributor

    private val _author = MutableStateFlow<Author?>(null)
    val author: MutableStateFlow<Author?> = _author

    private val _followAction = MutableStateFlow(FollowAction.None)
    val followAction: MutableStateFlow<FollowAction> = _followAction

    private val _contributorAction = MutableStateFlow(ContributorAction.None)
    val contributorAction: MutableStateFlow<ContributorAction> = _contributorAction

    private val _contributorToRemove = mutableStateOf<Commentary?>(null)
    val contributorToRemove: MutableState<Commentary?> = _contributorToRemove

    private val _isSaving = mutableStateOf(false)

    private val _isLoading = mutableStateOf(false)

    /**
     * onNotificationsToggleChanged sets this before its request is sent, so the UI changes at
     * once.
     */
    private val _notificationsEnabled = mutableStateOf(false)
    val notificationsEnabled: MutableState<Boolean> = _notificationsEnabled

    fun setSaving(saving: Boolean) { _isSaving.value = saving }
    fun setLoading(loading: Boolean) { _isLoading.value = loading }

    fun isSaving(): Boolean = _isSaving.value
    fun isLoading(): Boolean = _isLoading.value

    fun getMagazineRepository(): MagazineRepository = magazineRepository

    fun getOpenSectionLink(): (Context, ValidSectionLink, String) -> Unit = openSectionLink

    /**
     * The order matters here: the follow action is computed after the three flags it reads, and
     * the contributor action after setContributors has updated _isContributor.
     */
    fun setSection(section: Section) {
        viewModelScope.launch {
            val target = findMagazineTarget(section)
            val auth = buildAuthTarget(section)
            val user = FlipboardManager.getInstance().user

            _magazineTarget.value = target
            _authTarget.value = auth
            _title.emit(section.getTitle() ?: "")
            _imageUrl.emit(section.getImageUrl())
            _description.emit(section.getInfo().getDescription() ?: "")
            _isAuthor.value = section.isAuthor(user)
            _isFollowing.value = section.isFollowing()
            _canFollow.value = section.canFollow(user)
            // An author who also follows the section gets Owner, because the author check comes
            // first.
            _followAction.emit(computeFollowAction(_isAuthor.value, _isFollowing.value, _canFollow.value))
            val contributorsList = section.getContributors() ?: emptyList()
            setContributors(contributorsList, user.uid)
            // The author flag is passed in as canInviteOthers, so the owner of a magazine always
            // gets InviteOthers.
            _contributorAction.emit(computeContributorAction(_isAuthor.value, _authTarget.value, _isContributor.value))
            _author.value = buildAuthor(section)
            _notificationsEnabled.value = coreMagazineRepository.areNotificationsEnabled(auth)
        }
    }

    /**
     * Nothing changes when no target is known or the repository returns no magazine.
     */
    fun refreshMagazine() {
        viewModelScope.launch {
            val target = _magazineTarget.value ?: return@launch
            val magazine = magazineRepository.getMagazine(target) ?: return@launch
            // A missing title is replaced with an empty string, but a missing image or description
            // keeps the value from before.
            _title.value = magazine.title ?: ""
            magazine.image?.image?.let { _imageUrl.emit(it) }
            magazine.description?.let { _description.emit(it) }
            val user = FlipboardManager.getInstance().user
            setContributors(magazineRepository.getContributors(target), user.uid)
            _contributorAction.emit(computeContributorAction(_isAuthor.value, _authTarget.value, _isContributor.value))
        }
    }

    fun openAuthorProfile(activity: FlipboardActivity, section: Section) {
        SectionActions.openAuthorProfile(activity, section, null, "magazine_view")
    }

    /**
     * This only calls the user's unfollow with the "magazine_view" source, and following goes
     * through followMagazine instead.
     */
    fun toggleFollowSection(section: Section) {
        FlipboardManager.getInstance().user.unfollowSection(section, true, "magazine_view", null, null)
    }

    /**
     * No request is made when the contributor or its userId is null.
     */
    fun removeContributor(section: Section, contributorToRemove: Commentary?) {
        contributorToRemove?.userId?.let { removeContributorById(section, it) }
    }

    /**
     * Leaving means removing the signed-in user's own uid from the contributors.
     */
    fun leaveMagazine(section: Section) {
        removeContributorById(section, FlipboardManager.getInstance().user.uid)
    }

    /**
     * If there is no auth id, no subscription request is sent, but the local toggle keeps its new
     * value.
     */
    fun onNotificationsToggleChanged(enabled: Boolean) {
        _notificationsEnabled.value = enabled
        viewModelScope.launch {
            _authTarget.value?.let { coreMagazineRepository.updateSubscriptions(enabled, listOf(it)) }
        }
    }

    fun isAuthorFlag(): MutableStateFlow<Boolean> = _isAuthor

    fun isFollowingFlag(): MutableStateFlow<Boolean> = _isFollowing

    fun isContributorFlag(): MutableStateFlow<Boolean> = _isContributor

    private fun computeFollowAction(isAuthor: Boolean, isFollowing: Boolean, canFollow: Boolean): FollowAction {
        return when {
            isAuthor -> FollowAction.Owner
            isFollowing -> FollowAction.Unfollow
            canFollow -> FollowAction.Follow
            else -> FollowAction.None
        }
    }

    /**
     * The checks run in order: invite rights, then a stored invite that is not invalidInvite, then
     * membership. A non-owner contributor with a valid invite under the auth id therefore gets
     * Verify and not Leave. The invite lookup runs on every call, even when the first check
     * already decides the result.
     */
    private fun computeContributorAction(canInviteOthers: Boolean, inviteId: String?, isContributor: Boolean): ContributorAction {
        val invite = InviteService.getInstance().getInvite(inviteId)
        return when {
            canInviteOthers -> ContributorAction.InviteOthers
            invite != null && invite != invalidInvite -> ContributorAction.Verify
            isContributor -> ContributorAction.Leave
            else -> ContributorAction.None
        }
    }

    /**
     * The display name, image and username come from the section meta, and the user id comes from
     * the section itself.
     */
    private fun buildAuthor(section: Section): Author {
        return Author().apply {
            authorDisplayName = section.getMeta().authorDisplayName
            userid = section.getAuthorUserId()
            authorImage = section.getMeta().authorImage
            authorUsername = section.getMeta().authorUsername
        }
    }

    /**
     * The target from the section meta is preferred. Without it, the user's magazines are searched
     * by the auth id, and the result can still be null.
     */
    private fun findMagazineTarget(section: Section): String? {
        if (section.getMeta().magazineTarget == null) {
            val authTarget = buildAuthTarget(section)
            return FlipboardManager.getInstance().user.findAnyMagazine(authTarget)?.magazineTarget
        }
        return section.getMeta().magazineTarget
    }

    /**
     * A remote id of "abc" becomes "auth/abc", and "auth/abc" stays the same, so the prefix is
     * never added twice.
     */
    private fun buildAuthTarget(section: Section): String {
        return if (section.getRemoteId().startsWith("auth/")) section.getRemoteId() else "auth/" + section.getRemoteId()
    }

    /**
     * If the magazine target is null, nothing is sent. On success, refreshMagazine reloads the
     * contributors, so the list and the contributor action show the removal.
     */
    private fun removeContributorById(section: Section, userId: String) {
        this._magazineTarget.value?.let { magazineTarget ->
            section.removeContributor(magazineTarget, userId, object : FlapApi.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>?) {
                    refreshMagazine()
                }

                // Failures are ignored.
                override fun onError(msg: String?) {}
            })
        }
    }

    /**
     * Each model Commentary is mapped to the data Commentary. The current contributor is the first
     * entry whose userId matches, and an empty list leaves it null with the contributor flag
     * false.
     */
    private fun setContributors(magazineContributors: List<flipboard.model.Commentary>, currentUserId: String) {
        _contributors.value = magazineContributors.map { CommentaryMapper.toDataCommentary(it) }
        _currentContributor.value = _contributors.value.firstOrNull { it.userId == currentUserId }
        _isContributor.value = _currentContributor.value != null
    }

    /**
     * The section is passed to the share action with the magazine_view method and the magazine
     * target from the section meta.
     */
    fun trackMagazineView(activity: FlipboardActivity, section: Section) {
        SectionActions.shareSection(activity, section, UsageEvent.MethodEventData.magazine_view, "magazine_view", section.getMeta().magazineTarget)
    }

    /**
     * Nothing is launched when the user has no magazine matching the section's target.
     */
    fun launchMagazineIntent(activity: FlipboardActivity, section: Section, activityResultLauncher: ActivityResultLauncher<Intent>) {
        val magazine = FlipboardManager.getInstance().user.findMagazineByTarget(section.getMeta().magazineTarget) ?: return
        val intent = GalleNexPresenter.createEditIntent(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, "magazine_view")
        activityResultLauncher.launch(intent)
    }

    /**
     * The section is both added and subscribed, with the "magazine_view" source.
     */
    fun followMagazine(section: Section) {
        FlipboardManager.getInstance().user.addAndSubscribeSection(section, true, true, "magazine_view", null, null)
    }

    /**
     * The section is opened under its auth id, and the callback refreshes the magazine so changes
     * made there show up here.
     */
    fun openMagazineSection(activity: FlipboardActivity, section: Section) {
        SectionNavigator.openMagazineSection(activity, section, buildAuthTarget(section)) { refreshMagazine() }
    }
}
