package commentary

import com.flipboard.data.models.Commentary

/**
 * Comment thread response model.
 *
 * @property id the thread ID.
 * @property pageKey the page key for the next thread, if any.
 * @property thread the list of comments in this thread.
 * @property totalCommentsCount the total amount of comments.
 * @property loadedChildCommentsCounts the number of child comments of each parent comment, if any.
 */
data class CommentThread(
    val id: String,
    val pageKey: String?,
    val thread: List<Commentary>,
    val totalCommentsCount: Int,
    val loadedChildCommentsCounts: MutableMap<String, Int>,
) {
    /**
     * This is computed once at construction and follows the order of thread.
     */
    val commentIds: List<String> = thread.map { comment -> comment.id }

    fun hasPageKey() = pageKey != null

    // The comment sheet reads these under the names below.
    val commentCount: Int get() = totalCommentsCount
    val comments: List<Commentary> get() = thread
    val hasMoreComments: Boolean get() = hasPageKey()

    /**
     * commentIds is derived from thread, so it is left out of the comparison.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other !is CommentThread -> false

        id != other.id -> false
        pageKey != other.pageKey -> false
        thread != other.thread -> false
        totalCommentsCount != other.totalCommentsCount -> false
        loadedChildCommentsCounts != other.loadedChildCommentsCounts -> false

        else -> true
    }

    /**
     * These are the same fields as equals, combined with the usual multiplier of 31. A null
     * pageKey contributes 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (pageKey?.hashCode() ?: 0)
        result = 31 * result + thread.hashCode()
        result = 31 * result + totalCommentsCount.hashCode()
        result = 31 * result + loadedChildCommentsCounts.hashCode()
        return result
    }

    override fun toString() = buildString {
        append("THREAD (id = $id)\n")

        if (pageKey != null) {
            append("       (pageKey = $pageKey)\n")
        }

        if (thread.isEmpty()) {
            append("       ~ No comments ~\n")
        } else {
            // A comment with no parentIds counts as top level.
            val parentCount = thread.count { commentary -> commentary.parentIds.isEmpty() }
            // With 12 top-level comments, digits is 2, so the labels run "[ 1]" through "[12]",
            // right-aligned.
            val digits = parentCount.toString().length

            var parentId = 1
            for (commentary in thread) {
                val isParent = commentary.parentIds.isEmpty()

                if (isParent) {
                    val idPadding = " ".repeat(digits - parentId.toString().length)

                    // Add number of parent comment
                    append("       [$idPadding$parentId] ")

                    parentId++
                } else {
                    // This lines child arrows up past the numbered labels of top-level comments.
                    val padding = " ".repeat(digits)

                    // A direct reply has one parent ID and depth 0. Each further ancestor adds
                    // three spaces of indent.
                    val depths = commentary.parentIds.size - 1

                    // Indent child comments by their depth
                    append("        $padding  ")
                    append("   ".repeat(depths.coerceAtLeast(0)))

                    append(" ↳ ")
                }

                // Comment text and ID
                append("${commentary.text}   <${commentary.id}>\n")
            }
        }
    }
}
