/*
 * Loads, refreshes and changes comment threads, flips and likes for an item through FlapApi, and
 * turns the responses into CommentThread and Commentary models. Each load or change that succeeds
 * asks ActivityRepository to refresh activity for the ids involved, and thread building drops
 * comments whose authors appear in the muted list. Read methods return a pair of data and
 * CommentaryState, where an empty list plus a failed CommentaryResult means failure. Write methods
 * return a FlapResult or CommentSubmitState. Network work runs on Dispatchers.IO, and failed
 * comment posts are reported to CrashLogger with a JSON description.
 */
package commentary

import android.util.Log
import app.feed.findMagazineSectionLink
import app.flap.FlapApi
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import data.DataResult
import flipboard.toolbox.usage.UsageEvent
import java.util.LinkedList
import json.socialJsonWithDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer
import logging.CrashLogger
import flipboard.util.Logger
import mapping.toCommentary
import mapping.toItemCommentary
import model.Comment
import model.RootComment
import network.ApiResult as NetworkResult
import result.flapResultOrNull
import result.isNetworkException
import result.toDataResult
import flipboard.service.FlipboardManager

class CommentaryRepository(
    private val flapService: FlapApi,
    private val activityRepository: ActivityRepository,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        originSectionId: String?,
        destinationItemId: String?
    ) -> UsageEvent?,
    private val crashLogger: CrashLogger,
) {
    /**
     * Loads one page of threads through fetchComments. On success the state is
     * CommentaryState.Empty. On failure the list is empty and the state carries a CommentaryResult
     * with success false and the failure message, which may be null.
     */
    suspend fun loadCommentaryThread(
        socialId: String,
        pageKey: String?,
        contextItemSocialId: String
    ): Pair<List<CommentThread>, CommentaryState> {
        val (threads, errorMessage) = fetchComments(socialId, pageKey, contextItemSocialId)
        return if (threads != null) {
            threads.map { it.toCommentaryThread() } to CommentaryState.Empty
        } else {
            emptyList<CommentThread>() to CommentaryState.Result(
                CommentaryResult().apply {
                    success = false
                    message = errorMessage
                }
            )
        }
    }

    /**
     * Does the same as loadCommentaryThread, but without a page key. It uses fetchCommentary,
     * which also fills in child comments that the response only counted.
     */
    suspend fun refreshCommentaryThread(socialId: String): Pair<List<CommentThread>, CommentaryState> {
        val (threads, errorMessage) = fetchCommentary(socialId)
        return if (threads != null) {
            threads.map { it.toCommentaryThread() } to CommentaryState.Empty
        } else {
            emptyList<CommentThread>() to CommentaryState.Result(
                CommentaryResult().apply {
                    success = false
                    message = errorMessage
                }
            )
        }
    }

    /**
     * Returns the fetched new comment, or null, together with the submit state. A post that goes
     * through yields Pending, not a success state. Both failure branches return early, so the
     * usage event and mention cache cleanup happen only after a post that succeeded.
     */
    suspend fun addComment(
        socialId: String,
        mentions: List<MentionLink>,
        itemId: String,
        parentCommentId: String?,
        commentItem: CommentItem,
        wasForceUpload: Boolean
    ): Pair<Commentary?, CommentSubmitState> {
        // Each mention is sent as its own JSON string, so an empty mention list sends an empty
        // list.
        val hasMentionLinks = mentions.map {
            socialJsonWithDefaults.encodeToString(MentionLink.serializer(), it)
        }
        var newCommentary: Commentary? = null

        val replyState: CommentSubmitState = withContext(Dispatchers.IO) {
            when (val result = flapService.postReply(
                itemId,
                socialId,
                hasMentionLinks,
                parentCommentId,
                wasForceUpload
            )) {
                is NetworkResult.Error -> {
                    logCommentsFailure(
                        "CommentsFailure:addCommentError",
                        result.error,
                        commentItem,
                        result.flapResultOrNull(),
                        mapOf(
                            "isRootComment" to (parentCommentId == null).toString(),
                            "wasForceUpload" to wasForceUpload.toString(),
                            "hadMentionLinkCount" to mentions.size.toString()
                        )
                    )

                    return@withContext CommentSubmitState.Failure(CommentFailureReason.OTHER)
                }

                is NetworkResult.Success -> {
                    val commentId = result.data.commentId

                    // The transport can succeed while the server still rejects the comment. Here
                    // errorCode picks the reason shown to the caller, and any other code maps to
                    // OTHER.
                    if (!result.data.success) {
                        logCommentsFailure(
                            "CommentsFailure:addCommentSuccess",
                            currentCommentItem = commentItem,
                            flapResult = result.data,
                            extraMessages = mapOf(
                                "isRootComment" to (parentCommentId == null).toString(),
                                "wasForceUpload" to wasForceUpload.toString(),
                                "hadMentionLinkCount" to mentions.size.toString()
                            )
                        )

                        return@withContext CommentSubmitState.Failure(
                            when (result.data.errorCode) {
                                1108 -> CommentFailureReason.TOXIC_COMMENT_WARNING
                                1109 -> CommentFailureReason.UNVERIFIED_USER
                                else -> CommentFailureReason.OTHER
                            }
                        )
                    }

                    // Re-reads the posted comment so the caller gets the server's version. The
                    // parent id is set on the model here from the argument, and a missing
                    // commentId or failed fetch leaves newCommentary null.
                    newCommentary = commentId?.let { newCommentId ->
                        fetchComment(newCommentId, commentItem.socialId)
                            ?.toCommentary()?.also { commentary -> commentary.parentCommentId = parentCommentId }
                    }
                }
            }

            val usageEvent = getCommonItemUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.comment,
                commentItem.sectionRemoteId,
                commentItem.itemId
            )
            // submit is reached only when getCommonItemUsageEvent returned an event. The mention
            // count is recorded as tap_count.
            usageEvent?.apply {
                set(UsageEvent.CommonEventData.method, commentItem.itemSectionGatewayId)
                set(UsageEvent.CommonEventData.tap_count, mentions.size)
                submit(true)
            }
            // Mentions cached for this item are dropped only after a post that succeeded, so a
            // failed post keeps them.
            MentionsCache.removeMentions(commentItem.itemId)
            CommentSubmitState.Pending
        }

        return newCommentary to replyState
    }

    /**
     * A network error becomes a FlapResult with success false and the error's message. On success
     * the activity for the deleted comment id is refreshed before the server result is returned.
     */
    suspend fun deleteComment(commentId: String, itemId: String): FlapResult =
        withContext(Dispatchers.IO) {
            when (val result = flapService.removeReply(commentId, itemId)) {
                is NetworkResult.Error -> FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }

                is NetworkResult.Success -> {
                    activityRepository.fetchActivity(listOf(commentId))
                    result.data
                }
            }
        }

    suspend fun flagComment(commentItem: CommentItem, commentary: Commentary): FlapResult =
        withContext(Dispatchers.IO) {
            // The section falls back to sectionRemoteId when no report section is set. A user id
            // is sent only for comments whose service is "flipboard", and null otherwise.
            when (val result = flapService.flagItem(
                commentItem.socialId,
                commentItem.sectionIdToReportWhenFlagged
                    ?: commentItem.sectionRemoteId,
                commentary.contentId,
                type = "reportComment",
                commentary.id,
                if (commentary.service == "flipboard") commentary.userId else null
            )) {
                is NetworkResult.Error -> FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }

                is NetworkResult.Success -> result.data
            }
        }

    /**
     * Blocks a single user on the "flipboard" service, then refreshes activity keyed by itemId and
     * not by the blocked user.
     */
    suspend fun block(userId: String, itemId: String): FlapResult =
        withContext(Dispatchers.IO) {
            when (val result = flapService.blockUsers(listOf(userId), service = "flipboard")) {
                is NetworkResult.Error -> FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }

                is NetworkResult.Success -> {
                    activityRepository.fetchActivity(listOf(itemId))
                    result.data
                }
            }
        }

    /**
     * Keeps only flips for which findMagazineSectionLink finds a link. A failed fetch gives an
     * empty list with the error state passed through.
     */
    suspend fun getFlips(currentCommentItem: CommentItem): Pair<List<Commentary>, CommentaryState> =
        fetchFlips(currentCommentItem).let {
            (it.first?.items?.map { shareItem ->
                shareItem.toItemCommentary()
            }?.filter { commentary: Commentary ->
                commentary.sectionLinks?.findMagazineSectionLink() != null
            } ?: emptyList<Commentary>()) to it.second
        }

    /**
     * A failed fetch gives an empty list with fetchLikes' error state.
     */
    suspend fun getLikes(currentCommentItem: CommentItem): Pair<List<Commentary>, CommentaryState> =
        fetchLikes(currentCommentItem).let {
            (it.first?.items?.map { commentary ->
                commentary.toItemCommentary()
            } ?: emptyList<Commentary>()) to it.second
        }

    /**
     * Returns either the reordered threads with a null message, or null with the failure message.
     */
    private suspend fun fetchComments(
        socialId: String,
        pageKey: String?,
        contextItemSocialId: String
    ): Pair<List<RootComment>?, String?> = withContext(Dispatchers.IO) {
        // Requests at most 25 threads per page, continuing from pageKey when it is given.
        when (val result = flapService.getComments(
            listOf(socialId),
            25,
            pageKey
        ).toDataResult { response -> response.items }) {
            is DataResult.Success -> {
                // reorder the threads so that the ones for the target come first
                val rootComment = LinkedList<RootComment>()
                // targetCount is the insert position for the next matching thread. Example: [A,
                // B*, C, D*] with * matching socialId goes [A], [B, A], [B, A, C], [B, D, A, C].
                // Matching threads lead, and each group keeps its original order.
                var targetCount = 0
                for (thread in result.data) {
                    if (thread.socialId == socialId) {
                        rootComment.add(targetCount, thread)
                        targetCount++
                    } else {
                        rootComment.add(rootComment.size, thread)
                    }
                }
                // The set removes duplicate ids and keeps insertion order, so the context item is
                // requested first, followed by ids starting with "activity".
                val activities = linkedSetOf(contextItemSocialId)
                for (root in rootComment) {
                    activities.addAll(root.socialIds.filter { it.startsWith("activity") })
                }
                activityRepository.fetchActivity(activities)
                rootComment to null
            }

            is DataResult.Failure -> null to result.message
        }
    }

    private suspend fun fetchCommentary(socialId: String): Pair<List<RootComment>?, String?> =
        withContext(Dispatchers.IO) {
            // Fetches the full commentary for the item, with no paging.
            when (val result = flapService.getCommentary(listOf(socialId), false)
                .toDataResult { response -> response.items }) {
                is DataResult.Success -> {
                    // Only the children of each top-level comment are walked.
                    // populateMissingChildrenComments changes those Comment objects in place, so
                    // its return value is not needed.
                    for (rootComment in result.data) {
                        for (comment in rootComment.comments) {
                            for (child in comment.children) {
                                populateMissingChildrenComments(child, socialId)
                            }
                        }
                    }

                    // reorder the threads so that the ones for the target come first
                    val rootComment = LinkedList<RootComment>()
                    // Uses the same ordering as fetchComments: threads whose socialId matches come
                    // first, each group in original order.
                    var targetCount = 0
                    for (thread in result.data) {
                        if (thread.socialId == socialId) {
                            rootComment.add(targetCount, thread)
                            targetCount++
                        } else {
                            rootComment.add(rootComment.size, thread)
                        }
                    }
                    // Unlike fetchComments, the refreshed item's own socialId is the first
                    // activity id.
                    val activities = linkedSetOf(socialId)
                    for (root in rootComment) {
                        activities.addAll(root.socialIds.filter { it.startsWith("activity") })
                    }
                    activityRepository.fetchActivity(activities)
                    rootComment to null
                }

                is DataResult.Failure -> null to result.message
            }
        }

    /**
     * Maps each comment to Commentary, drops muted authors and hidden comments, then flattens what
     * remains.
     */
    private fun RootComment.toCommentaryThread(): CommentThread {
        val mutedList = getMutedAuthorsFunction()
        val commentary = comments
            .map { it.toCommentary() }
            .filter {
                // hidden is compared with true, so a null hidden counts as visible.
                if (mutedList.contains(it.userId) || it.hidden == true) {
                    if (Logger.isEnabled) {
                        Log.d(
                            LOG.tag,
                            "[toCommentaryThread] filtered out comment: ${it.id}"
                        )
                    }
                    false
                } else {
                    true
                }
            }
            .flattenThread(socialId)
        // With a section, the total comes from the activity data. Without one, it is the size of
        // the flattened, filtered list, so muted or hidden comments are not counted.
        val commentCount =
            if (section != null) {
                activityRepository.getCommentCount(socialId)
            } else {
                commentary.size
            }

        return CommentThread(
            id = socialId,
            pageKey = pageKey,
            thread = commentary,
            totalCommentsCount = commentCount,
            loadedChildCommentsCounts = commentary.countByKey()
        ).also {
            if (Logger.isEnabled) {
                Log.d(
                    LOG.tag,
                    "[toCommentaryThread]\n$it"
                )
            }
        }
    }

    /**
     * Success needs both a network success and a FlapResult whose success flag is true. Only the
     * first result item is used.
     */
    private suspend fun fetchFlips(commentItem: CommentItem): Pair<CommentaryResultItem?, CommentaryState> {
        val response = flapService.getShares(listOf(commentItem.socialId))
        if (response is NetworkResult.Success) {
            val result = response.flapResultOrNull()
            if (result != null && result.success) {
                return response.data.items?.firstOrNull() to CommentaryState.Empty
            }
        }
        // An error response without a FlapResult gets a fresh one with success false, so the state
        // always holds a result.
        val errorResult = response.flapResultOrNull() ?: FlapResult().also {
            it.success = false
        }
        return null to CommentaryState.Result(errorResult)
    }

    private suspend fun fetchLikes(commentItem: CommentItem): Pair<CommentaryResultItem?, CommentaryState> {
        val response = flapService.getLikes(listOf(commentItem.socialId))
        if (response is NetworkResult.Success) {
            val result = response.flapResultOrNull()
            if (result != null && result.success) {
                return response.data.items?.firstOrNull() to CommentaryState.Empty
            }
        }
        val errorResult = response.flapResultOrNull() ?: FlapResult().also {
            it.success = false
        }
        return null to CommentaryState.Result(errorResult)
    }

    companion object {
        private val LOG = Logger("commentary-repo")
    }

    /**
     * Builds JSON shaped as commentsFailure with extras, an optional flapError (message,
     * errorMessage, code) and an optional commentItem keyed by its socialId. It then logs an
     * IllegalStateException wrapping the cause.
     */
    private fun logCommentsFailure(
        msg: String,
        cause: Throwable? = null,
        currentCommentItem: CommentItem? = null,
        flapResult: FlapResult? = null,
        extraMessages: Map<String, String> = emptyMap()
    ) {
        // Any exception while building or sending the report is swallowed so a logging failure
        // never propagates to the comment flow. It is reported only in debug
        // mode.
        try {
            val errorInfo = buildJsonObject {
                putJsonObject("commentsFailure") {
                    putJsonObject("extras") {
                        extraMessages.forEach { (key, message) ->
                            put(key, JsonPrimitive(message))
                        }
                    }
                    flapResult?.let { flapError ->
                        putJsonObject("flapError") {
                            put("message", JsonPrimitive(flapError.message))
                            put("errorMessage", JsonPrimitive(flapError.errorMessage))
                            // code is written as a string, the same as every other value in this
                            // object.
                            put("code", JsonPrimitive(flapError.code.toString()))
                        }
                    }
                    currentCommentItem?.let { cci ->
                        putJsonObject("commentItem") {
                            val ksx = socialJsonWithDefaults
                            put(
                                cci.socialId,
                                ksx.encodeToJsonElement(ksx.serializersModule.serializer<CommentItem>(), cci)
                            )
                        }
                    }
                }
            }
            // Network exceptions get a ":NetworkException" suffix, so they are reported under a
            // different message from other failures.
            val toSend =
                if (cause != null && cause.isNetworkException()) {
                    "$msg:NetworkException"
                } else {
                    msg
                }
            crashLogger.logException(IllegalStateException(toSend, cause), errorInfo.toString())
        } catch (jsonNpe: Exception) {
            if (FlipboardManager.instance.isDebugMode) {
                crashLogger.logException(jsonNpe, "unexpected parsing error in logging comments failure")
            }
        }
    }

    // loads the children that the comment reports but did not come with it, then does the same for each child
    private suspend fun populateMissingChildrenComments(
        comment: Comment,
        socialId: String
    ): Comment =
        if (comment.childCount > 0 && comment.children.size != comment.childCount) {
            withContext(Dispatchers.IO) {
                // Asks for the replies of this comment within the item. Only the first returned
                // root is used.
                when (val result = flapService.getComments(listOf(socialId), parentCommentId = comment.id)
                    .toDataResult { response -> response.items }) {
                    is DataResult.Success -> {
                        result.data.firstOrNull()?.also {
                            // The fetched comments are added after those already loaded. No
                            // duplicates are removed, so the stored list may end up longer than
                            // childCount.
                            val combinedChildren = comment.children + it.comments
                            comment.children = combinedChildren
                        }
                        // Recurses into every child, including ones already loaded. This is how
                        // deeper levels are filled in, and a failed fetch stops the descent for
                        // that branch.
                        for (child in comment.children) {
                            populateMissingChildrenComments(child, socialId)
                        }
                        comment
                    }

                    is DataResult.Failure -> comment
                }
            }
        } else {
            comment
        }

    /**
     * socialId is the comment id to find, and commentSocialId is the socialId of the root that
     * holds it. addComment passes the new comment id and the item's socialId.
     */
    private suspend fun fetchComment(
        socialId: String,
        commentSocialId: String
    ): Comment? =
        withContext(Dispatchers.IO) {
            when (val result = flapService.getComment(socialId).toDataResult { response -> response.items }) {
                is DataResult.Success -> {
                    // The root is matched on the item's commentSocialId and the comment on the id
                    // passed as socialId. If either is missing, the result is null and no activity refresh
                    // happens.
                    val rootComment = result.data.firstOrNull { root ->
                        root.socialId == commentSocialId
                    }
                    val targetComment = rootComment?.comments?.firstOrNull { comment ->
                        comment.id == socialId
                    }
                    if (targetComment != null) {
                        val activities = targetComment.socialIds.filter { it.startsWith("activity") }
                        // The root's socialId is added after the comment's activity ids, so
                        // activity is refreshed for both.
                        activityRepository.fetchActivity(activities.plus(commentSocialId))
                    }
                    targetComment
                }

                is DataResult.Failure -> null
            }
        }
}
