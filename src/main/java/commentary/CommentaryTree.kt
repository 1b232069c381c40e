package commentary

import com.flipboard.data.models.Commentary
import app.feed.toMentionFromCommentary

/**
 * Updates return copies, and threads other than the target are reused as they are. addCommentary
 * still changes the added commentary and the target's counts map in place.
 */
data class CommentaryTree(val threads: List<CommentThread>) {

    /**
     * Inserts given commentary into the thread matching [targetThreadId]: a reply goes right after
     * its parent comment, anything else at the end of the thread.
     *
     * @return New [CommentaryTree] with `commentary` added to its thread
     */
    fun addCommentary(targetThreadId: String, commentaryToAdd: Commentary): CommentaryTree {
        return copy(
            threads = threads.map { thread ->
                if (thread.id == targetThreadId) {
                    // Logic to determine a comment position, when posting a reply
                    // Search the thread from end to beginning for the parent comment
                    // (comment.id == commentaryToAdd.replyToId) and select the position right after it.
                    // A comment replying to the same parent moves the position right after that comment.

                    var selectedPosition = thread.thread.size // Defaults to the end of the thread

                    // The scan runs from the end, and finding the parent ends it at parent index +
                    // 1. Example: [P, R1] with a new reply to P sets 2 at R1, then 1 at P, giving
                    // [P, new, R1]. The sibling rule alone decides the position only when the
                    // parent is absent.
                    commentaryToAdd.replyToId?.let { replyChainId ->
                        for (i in thread.thread.indices.reversed()) {
                            if (thread.thread[i].id == replyChainId) {
                                selectedPosition = i + 1 // Immediate next position after the parent comment

                                // Copies the parent's reply chain, and the parent itself, into the new reply
                                val replies = commentaryToAdd.replyChain
                                // The new reply gets the same chain shape as flattenInto builds,
                                // so removeCommentary also drops it when an ancestor is removed.
                                replies.addAll(thread.thread[i].replyChain)
                                replies.add(thread.thread[i])

                                commentaryToAdd.mentions.putAll(thread.thread[i].mentions)

                                // Add current commentary's mention to the thread's collective list of mentions.
                                // Note: this is used for representing all id <-> display_names from the API response.
                                commentaryToAdd.toMentionFromCommentary()?.let { mention ->
                                    commentaryToAdd.mentions.putIfAbsent(mention.id, mention)
                                }

                                break
                            }

                            // A reply to the same parent comment moves the position right after it
                            if (thread.thread[i].replyToId == replyChainId) {
                                selectedPosition = i + 1
                            }
                        }

                        // The parent's count is raised even when the parent was not found in the
                        // thread.
                        thread.loadedChildCommentsCounts.apply {
                            set(
                                replyChainId,
                                (get(replyChainId) ?: 0).plus(1),
                            )
                        }
                    }

                    // The total always grows by one, whatever position was chosen.
                    thread.copy(
                        thread = thread.thread.toMutableList().apply {
                            add(selectedPosition, commentaryToAdd)
                        },
                        totalCommentsCount = thread.totalCommentsCount + 1,
                    )
                } else {
                    thread
                }
            },
        )
    }

    /**
     * Appends the comments of [resultsToAppend] that are not yet in the target thread to its end,
     * and takes over the page key of [resultsToAppend].
     *
     * @return New [CommentaryTree] with the results appended to the target thread
     */
    fun appendThreadResults(targetThreadId: String, resultsToAppend: CommentThread): CommentaryTree {
        // Empty results return this same tree, so the earlier pageKey is kept.
        if (resultsToAppend.thread.isEmpty()) {
            return this
        }

        return copy(
            threads = threads.map { existingThread ->
                if (existingThread.id == targetThreadId) {
                    // Only ids already in the thread are skipped; duplicates inside
                    // resultsToAppend itself are not.
                    val updatedThread = existingThread.thread.plus(
                        resultsToAppend.thread.filterNot { existingThread.commentIds.contains(it.id) },
                    )
                    existingThread.copy(
                        thread = updatedThread,
                        pageKey = resultsToAppend.pageKey,
                        // Recount loaded child comments from the combined thread
                        loadedChildCommentsCounts = updatedThread.countByKey(),
                    )
                } else {
                    existingThread
                }
            },
        )
    }

    /**
     * Removes specific commentary from given thread (Matches `commentIdToRemove`)
     *
     * @return New [CommentaryTree]
     */
    fun removeCommentary(threadId: String, commentIdToRemove: String): CommentaryTree {
        return copy(
            threads = threads.map { thread ->
                if (thread.id == threadId) {
                    val updatedThreadList = thread.thread.filterNot {
                        // A comment whose replyChain holds the removed id is dropped too, so the
                        // whole subtree goes. Example: [A, B(chain A), C(chain A, B)] with B
                        // removed gives [A].
                        var filterCurrentComment = (it.id == commentIdToRemove)

                        filterCurrentComment = filterCurrentComment || it.replyChain
                            .find { reply ->
                                reply.id == commentIdToRemove
                            } != null

                        filterCurrentComment
                    }
                    thread.copy(
                        thread = updatedThreadList,
                        totalCommentsCount = thread.totalCommentsCount - (thread.thread.size - updatedThreadList.size),
                        loadedChildCommentsCounts = updatedThreadList.countByKey(),
                    )
                } else {
                    thread
                }
            },
        )
    }

    /**
     * Removes all comments by specific user
     *
     * @return New [CommentaryTree]
     */
    fun removeCommentsByUser(blockedUserId: String): CommentaryTree {
        // Applies to every thread, and also drops replies nested under the user's comments, even
        // when other users wrote them.
        return copy(
            threads = threads.map { thread ->
                val updatedThreadList = thread.thread.filterNot {
                    var filterCurrentComment = it.userId == blockedUserId

                    filterCurrentComment = filterCurrentComment || it.replyChain
                        .find {
                            it.userId == blockedUserId
                        } != null

                    filterCurrentComment
                }

                thread.copy(
                    thread = updatedThreadList,
                    totalCommentsCount = thread.totalCommentsCount - (thread.thread.size - updatedThreadList.size),
                    loadedChildCommentsCounts = updatedThreadList.countByKey(),
                )
            },
        )
    }
}
