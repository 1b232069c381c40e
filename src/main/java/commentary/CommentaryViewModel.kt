/*
 * Backs a comment sheet for one item: it loads comment threads from CommentaryRepository into an
 * observable tree, posts new comments and replies, and runs the delete, block, mute and report
 * flows through Compose-observed dialog flags. init must be called first, because nearly every
 * method reads the lateinit commentItem. Tree changes go into commentsState and are followed by
 * updateCommentCount, while failures go to loadState as CommentaryState values for the UI to show
 * and then clear. Each dialog flow stores its target comment in a private field when the menu
 * action fires, and the matching confirm method reads and clears it.
 */
package commentary

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.MentionsString
import app.identity.UserRepository
import app.prefs.ViewUtils
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserRepository,
    private val activityRepository: ActivityRepository,
    private val notifyItemChanged: (String?, String?) -> Unit,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
    val isLoggedInToService: (String) -> Boolean,
    val loginService: (context: Context, service: String, pageId: String, (Boolean) -> Unit) -> Unit,
    val isCurrentUserEmailVerified: () -> Boolean,
    val showVerifyEmailPrompt: (context: Context, currentSectionTitle: String?, sectionTitle: String?, itemId: String?, pageId: String?) -> Unit,
    private val muteAuthorFunction: (authorName: String, authorId: String?, service: String?) -> Unit,
    private val getCommonItemUsageEvent: (
        category: UsageEvent.EventCategory,
        EventAction: UsageEvent.EventAction,
        sectionId: String?,
        itemId: String?
    ) -> UsageEvent?,
    val communityGuidelinesUrl: () -> String,
) : ViewModel() {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var commentItem: CommentItem
        private set

    /**
     * Copied from init and not read again in this class.
     */
    var showFullCaption: Boolean = false
        private set
    /**
     * Set by init and exposed through commentaryDisplayType.
     */
    lateinit var displayType: CommentaryTab
        private set

    // Comment whose author the block dialog targets.
    private var replyComment: Commentary? = null

    /**
     * True only while the private addComment is waiting on the repository.
     */
    var isSubmitting by mutableStateOf(false)

    /**
     * Reflects whether the current reply text has any non-whitespace character; updated by
     * onReplyTextChanged.
     */
    var hasReplyText by mutableStateOf(false)

    /**
     * Target of the report dialog, set by reportCommentAction and cleared only after a successful
     * flag.
     */
    private var selectedComment: Commentary? = null

    /**
     * Stays set after a failed delete, so confirming again retries the same comment.
     */
    private var commentToDelete: Commentary? = null

    // Shows the delete confirmation for commentToDelete.
    var hiddenCommentsShown by mutableStateOf(false)

    // The comment being replied to, if any.
    var pendingAction: CommentAttribution? by mutableStateOf(null)

    /**
     * Dialog visibility flags, each also exposed under another name near the end of the class.
     */
    var showBlockDialog by mutableStateOf(false)
    var showReportDialog by mutableStateOf(false)
    var showToxicWarning by mutableStateOf(false)

    /**
     * Sum of totalCommentsCount over all threads, recomputed by updateCommentCount after every
     * tree change.
     */
    val commentCount: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Starts true so the sheet shows loading before the first refresh finishes.
     */
    var isLoading by mutableStateOf(true)

    /**
     * Error or status channel: methods emit failed results here, and clearLoadState resets it to
     * Empty.
     */
    val loadState = MutableStateFlow<CommentaryState>(CommentaryState.Empty)
    /**
     * Current thread tree; refreshCommentary resets it to EMPTY_TREE before every reload.
     */
    private val commentsState = MutableStateFlow<CommentaryTree>(EMPTY_TREE)
    /**
     * Set to the result only on the Pending path of addComment, and moved back to Accepted when
     * the user edits the reply text.
     */
    private val submitState = MutableStateFlow<CommentSubmitState>(CommentSubmitState.Accepted)

    private fun logToxicWarningShown() {
        UsageEvent.create(
            eventAction = UsageEvent.EventAction.enter,
            eventCategory = UsageEvent.EventCategory.user_comm
        ).apply {
            set(
                key = UsageEvent.CommonEventData.item_type,
                value = UsageEvent.ItemType.toxic_warning_dialog
            )
            set(
                key = UsageEvent.CommonEventData.type,
                value = UsageEvent.EventDataType.dialog
            )
        }.submit()
    }

    /**
     * A successful flag mutes and then blocks the author, and each of those launches its own
     * coroutine. On failure the comment stays selected and the report dialog stays open.
     */
    fun reportSelectedComment() {
        viewModelScope.launch {
            val comment = selectedComment ?: return@launch
            val result = repository.flagComment(commentItem, comment)
            if (result.isSuccess) {
                muteComment(comment)
                blockComment(comment)
                selectedComment = null
                showReportDialog = false
            } else {
                loadState.emit(CommentaryState.Result(result))
            }
        }
    }

    /**
     * Maps the tab to its usage action, for example LIKES to social_likes, and submits only when
     * getCommonItemUsageEvent returns an event.
     */
    fun logCommentaryView(commentaryDisplayType: CommentaryTab) {
        val commentId: UsageEvent.EventAction = when (commentaryDisplayType) {
            CommentaryTab.COMMENTS -> EventAction.social_card_view
            CommentaryTab.LIKES -> EventAction.social_likes
            CommentaryTab.FLIPS -> EventAction.social_flips
        }

        val usageEvent = getCommonItemUsageEvent(
            EventCategory.item,
            commentId,
            commentItem.sectionRemoteId,
            commentItem.itemId
        )
        if (usageEvent != null) {
            usageEvent.set(CommonEventData.nav_from, commentItem.navFrom)
            usageEvent.submit(true)
        }
    }

    fun logShowHiddenComment() {
        val usageEvent = getCommonItemUsageEvent(
            EventCategory.social,
            EventAction.show_hidden_comment,
            commentItem.sectionRemoteId,
            commentItem.itemId
        )
        if (usageEvent != null) {
            usageEvent.submit()
        }

    }

    /**
     * The target_id field is added only when the user accepted the warning, so an exit without
     * acceptance logs just the item type and dialog type.
     */
    fun logToxicWarningExit(acceptedToxicWarning: Boolean) {
        UsageEvent.create(
            eventAction = UsageEvent.EventAction.exit,
            eventCategory = UsageEvent.EventCategory.user_comm
        ).apply {
            set(
                key = UsageEvent.CommonEventData.item_type,
                value = UsageEvent.ItemType.toxic_warning_dialog
            )
            set(
                key = UsageEvent.CommonEventData.type,
                value = UsageEvent.EventDataType.dialog
            )
            if (acceptedToxicWarning) {
                set(
                    key = UsageEvent.CommonEventData.target_id,
                    value = UsageEvent.CommonEventData.accept
                )
            }
        }.submit()
    }

    /**
     * Fire-and-forget; this class does not check the repository result.
     */
    fun setLiked(socialId: String, liked: Boolean) {
        viewModelScope.launch {
            activityRepository.setLiked(socialId = socialId, isLiked = liked)
        }
    }

    /**
     * The reply target is the pendingAction commentary when there is one; otherwise the comment
     * goes straight under commentItem.socialId with no parent remote id. In this code Pending is
     * the success path: it updates the tree and count and clears the reply target. Every other
     * result is returned unchanged, after the toxic warning dialog is shown if that was the
     * reason.
     */
    private suspend fun addComment(mentionsString: MentionsString, shouldForceUpload: Boolean): CommentSubmitState {
        isSubmitting = true

        val replyToId = (pendingAction as? CommentAttribution.CommentaryAttribution)?.commentary
        val parentId = replyToId?.id ?: commentItem.socialId
        val parentRemoteId = replyToId?.remoteId
        val (commentaryResult, result) =
            repository.addComment(
                // The repository posts socialId as the comment's text and itemId as the id it
                // goes under.
                socialId = mentionsString.text,
                mentions = mentionsString.mentions.map { MentionLink(it.id, it.displayName, service = it.service) },
                itemId = parentId,
                parentCommentId = parentRemoteId,
                commentItem = commentItem,
                wasForceUpload = shouldForceUpload
            )

        isSubmitting = false
        if (result != CommentSubmitState.Pending) {
            if (result is CommentSubmitState.Failure) {
                when (result.failureReason) {
                    CommentFailureReason.UNVERIFIED_USER -> {
                    }

                    CommentFailureReason.OTHER -> {
                    }

                    // Sets the dialog flag; the public addComment then also shows the generic
                    // error toast, because this result is neither Pending nor UNVERIFIED_USER.
                    CommentFailureReason.TOXIC_COMMENT_WARNING -> {
                        showToxicWarning = true
                        logToxicWarningShown()
                    }
                }
            }
            return result
        } else {
            // Insert the new comment locally when the server returned it, otherwise reload the threads.
            if (commentaryResult != null) {
                commentsState.value = commentsState.value.addCommentary(parentId, commentaryResult)
            } else {
                refreshCommentary()
            }

            updateCommentCount()
            pendingAction = null
            submitState.value = result
        }
        return result
    }

    /**
     * Example: two threads with totalCommentsCount 3 and 2 give a commentCount of 5; an empty tree
     * gives 0.
     */
    private fun updateCommentCount() {
        commentsState.value.threads.fold(0) { acc, item -> acc + item.totalCommentsCount }.let {
            commentCount.value = it
        }
    }

    private fun removeCommentAction(commentary: Commentary?) {
        commentary?.let { requestDeleteComment(it) }
    }

    /**
     * With no commentary, as for a caption, it copies the flip caption text; if both are null
     * nothing is copied.
     */
    private fun copyCommentAction(context: Context, commentary: Commentary?) {
        (commentary?.text ?: commentItem.flipAttribution?.captionText)?.let { text ->
            ViewUtils.copyToClipboard(context, text)
        }
    }

    /**
     * Stores the target even when it is null; blockComment then reports a failure because there is
     * no author id.
     */
    private fun blockCommentAction(commentary: Commentary?) {
        replyComment = commentary
        showBlockDialog = true
    }

    private fun muteCommentAction(commentary: Commentary?) {
        commentary?.let { muteComment(it) }
    }

    private fun reportCommentAction(commentary: Commentary?) {
        selectedComment = commentary
        showReportDialog = true
    }

    /**
     * The author is muted through the injected function, and the full thread list is then reloaded
     * so their comments drop out.
     */
    private fun muteComment(comment: Commentary) {
        viewModelScope.launch {
            muteAuthorFunction(comment.authorDisplayName.orEmpty(), comment.authorId, comment.service)
            refreshCommentary()
        }
    }

    /**
     * When the item's service has a config and the user is not logged in, a login is started
     * first. Only a successful login retries, and the retry forces upload. A failed or cancelled
     * login does nothing more.
     */
    fun addComment(
        context: Context,
        mentionsString: MentionsString,
        shouldForceUpload: Boolean,
        onAddCommentComplete: () -> Unit,
    ) {
        viewModelScope.launch {
            if (FlipboardManager.instance.hasConfigService(commentItem.service) && !isLoggedInToService(commentItem.service)) {
                loginService(context, commentItem.service, usageSource) {
                    if (it) {
                        addComment(context, mentionsString, true, onAddCommentComplete)
                    }
                }
            } else {
                val result = addComment(mentionsString, shouldForceUpload)
                if (result is CommentSubmitState.Pending) {
                    onAddCommentComplete()
                    notifyItemChanged(commentItem.sectionRemoteId, commentItem.itemId)
                } else if (result is CommentSubmitState.Failure && result.failureReason == CommentFailureReason.UNVERIFIED_USER) {
                    // The literal "comment" fills the itemId slot, and usageSource is passed as
                    // the pageId.
                    showVerifyEmailPrompt(
                        context,
                        commentItem.sectionRemoteId,
                        commentItem.sectionTitle,
                        "comment",
                        usageSource
                    )
                } else {
                    ViewUtils.showToast(context, R.string.reply_to_error_generic)
                }
            }
        }
    }

    /**
     * The user is synced only while their email is still unverified.
     */
    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) {
                userRepository.syncUser()
            }
        }
    }

    /**
     * Defaults to the comment stored by blockCommentAction. Whatever the outcome, it clears
     * replyComment and hides the block dialog, including when reportSelectedComment calls it with
     * another comment. On success every comment by that author is removed from the local tree.
     */
    fun blockComment(comment: Commentary? = replyComment) {
        viewModelScope.launch {
            val authorId = comment?.authorId
            if (authorId == null) {
                loadState.emit(CommentaryState.Result(FlapResult()))
            } else {
                val blockResult = repository.block(authorId, commentItem.socialId)
                if (blockResult.isSuccess) {
                    commentsState.value = commentsState.value.removeCommentsByUser(authorId)
                    updateCommentCount()
                } else {
                    loadState.emit(CommentaryState.Result(blockResult))
                }
            }

            replyComment = null
            showBlockDialog = false
        }
    }

    /**
     * Moving Pending back to Accepted marks that a new draft has started after the last
     * submission.
     */
    fun onReplyTextChanged(updatedText: String) {
        hasReplyText = !updatedText.isBlank()
        if (submitState.value == CommentSubmitState.Pending) {
            submitState.value = CommentSubmitState.Accepted
        }
    }

    fun clearLoadState() {
        if (loadState.value != CommentaryState.Empty) {
            loadState.tryEmit(CommentaryState.Empty)
        }
    }

    /**
     * Each collector gets the current tree and then later ones. Because the source is a StateFlow,
     * quick successive trees may reach it only as the latest one.
     */
    fun commentsTree(): Flow<CommentaryTree> {
        return channelFlow {
            commentsState.collect { send(it) }
        }
    }

    fun requestDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        hiddenCommentsShown = true
    }

    /**
     * Both the id and the remoteId must be present; if either is null nothing happens and the
     * dialog stays open. The tree is changed only after the server confirms the delete.
     */
    fun deleteSelectedComment() {
        val itemId = commentToDelete?.id
        val parentId = commentToDelete?.remoteId
        if (itemId != null && parentId != null) {
            viewModelScope.launch {
                val flapResult = repository.deleteComment(itemId, parentId)
                if (flapResult.isSuccess) {
                    commentToDelete = null
                    hiddenCommentsShown = false
                    commentsState.value = commentsState.value.removeCommentary(itemId, parentId)
                    updateCommentCount()
                } else {
                    loadState.emit(CommentaryState.Result(flapResult))
                }
            }
        }
    }

    /**
     * A caption gets only COPY. REMOVE also needs a removable comment with an id. BLOCK, MUTE and
     * REPORT appear only for comments that isOwnComment rejects.
     */
    fun buildCommentActions(
        context: Context,
        isCaption: Boolean,
        commentary: Commentary?
    ): List<OverflowMenuOption> {
        return buildList {
            if (!isCaption && commentary?.isRemovable == true && commentary.id != null) {
                add(OverflowMenuOption(ItemAction.REMOVE, onAction = this@CommentaryViewModel::removeCommentAction))
            }
            add(OverflowMenuOption(ItemAction.COPY, onAction = { copyCommentAction(context, it) }))
            if (!isCaption && commentary != null) {
                if (!isOwnComment(commentary)) {
                    add(OverflowMenuOption(ItemAction.BLOCK, onAction = this@CommentaryViewModel::blockCommentAction))
                    add(OverflowMenuOption(ItemAction.MUTE, onAction = this@CommentaryViewModel::muteCommentAction))
                    add(OverflowMenuOption(ItemAction.REPORT, onAction = this@CommentaryViewModel::reportCommentAction))
                }
            }
        }
    }

    fun isLiked(socialId: String) = activityRepository.isLiked(socialId)
    /**
     * Plain equality, so a null comment or author id counts as own when getUid() also returns
     * null.
     */
    fun isOwnComment(comment: Commentary?) = comment?.authorId == userRepository.getUid()

    /**
     * Stores the item and settings, then starts the first load with its loading-indicator delays.
     */
    fun init(commentItem: CommentItem, showFullCaption: Boolean, displayType: CommentaryTab) {
        this.commentItem = commentItem
        this.showFullCaption = showFullCaption
        this.displayType = displayType

        viewModelScope.launch {
            refreshCommentary(true)
        }
    }

    /**
     * On the initial load, isLoading is set 250 ms after the tree is cleared and cleared again 250
     * ms after loading ends. Magazines load page one with a null page key, and other items use the
     * refresh call. The tree is filled only when threads come back and the state is Empty;
     * otherwise the state is emitted, and the tree stays empty.
     */
    private suspend fun refreshCommentary(initialLoad: Boolean = false) {
        commentsState.value = EMPTY_TREE
        if (initialLoad) {
            delay(250)
            isLoading = true
        }
        val (threads, state) = if (!commentItem.isMagazine) {
            repository.refreshCommentaryThread(commentItem.socialId)
        } else {
            repository.loadCommentaryThread(commentItem.socialId, null, commentItem.socialId)
        }

        if (threads.isNotEmpty() && state == CommentaryState.Empty) {
            commentsState.value = CommentaryTree(threads = threads)
        } else {
            loadState.emit(state)
        }

        updateCommentCount()

        if (initialLoad) {
            delay(250)
            isLoading = false
        }
    }

    /**
     * Does nothing for an unknown thread id or a thread with no page key. The new page is appended
     * only if the response has the same thread and an Empty state; otherwise that state is
     * emitted, even if it is Empty.
     */
    fun loadMoreSelected(threadId: String) {
        viewModelScope.launch {
            val thread = commentsState.value.threads.firstOrNull { it.id == threadId } ?: return@launch

            if (!thread.hasPageKey()) {
                return@launch
            }

            val (threads, state) = repository.loadCommentaryThread(thread.id, thread.pageKey, commentItem.socialId)

            threads.firstOrNull { it.id == thread.id }?.takeIf { state == CommentaryState.Empty }?.let {
                commentsState.value = commentsState.value.appendThreadResults(threadId, it)
                updateCommentCount()
            } ?: loadState.emit(state)
        }
    }

    fun openValidSectionLink(context: Context, validSectionLink: ValidSectionLink) {
        openSectionLink(context, validSectionLink, usageSource)
    }

    /**
     * Passed as the source or page id to login, the verify-email prompt and section links.
     */
    private val usageSource = "social_card"

    // The comment sheet calls these under the names below.
    fun initComment(commentItem: CommentItem, showFullCaption: Boolean, displayType: CommentaryTab) = init(commentItem, showFullCaption, displayType)
    /**
     * The aliases below forward to the members above, so they share the same state and rules.
     */
    val commentaryDisplayType: CommentaryTab get() = displayType
    val commentAttribution: CommentAttribution? get() = pendingAction
    fun cancelReply() { pendingAction = null }
    val isMagazineComment: Boolean get() = commentItem.isMagazine
    val commentState: MutableStateFlow<CommentaryState> get() = loadState
    fun clearError() = clearLoadState()
    fun buildMenuItems(context: Context, isCaption: Boolean, commentary: Commentary?) = buildCommentActions(context, isCaption, commentary)
    fun loadMoreReplies(threadId: String) = loadMoreSelected(threadId)
    var showDeleteDialog: Boolean get() = hiddenCommentsShown; set(value) { hiddenCommentsShown = value }
    fun confirmDelete() = deleteSelectedComment()
    var showToxicCommentDialog: Boolean get() = showToxicWarning; set(value) { showToxicWarning = value }
    /**
     * A null argument counts as not accepted.
     */
    fun onToxicEdit(isEditing: Boolean?) = logToxicWarningExit(isEditing == true)
    var blockUserState: Boolean get() = showBlockDialog; set(value) { showBlockDialog = value }
    /**
     * Uses the comment stored by blockCommentAction, because no argument is given.
     */
    fun confirmBlockUser() = blockComment()
    fun reportComment() = reportSelectedComment()
    fun openSection(context: Context, sectionLink: ValidSectionLink) = openValidSectionLink(context, sectionLink)
    /**
     * Runs the user sync, which happens only for an unverified email.
     */
    fun onStop() = syncCurrentUser()
}
