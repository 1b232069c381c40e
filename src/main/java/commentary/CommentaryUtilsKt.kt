package commentary

import com.flipboard.data.models.Commentary
import app.feed.toMentionFromCommentary

/**
 * The getter returns this one instance on every read, so EMPTY_TREE is always the same object.
 */
private val emptyTree = CommentaryTree(threads = emptyList())

val EMPTY_TREE: CommentaryTree
    get() = emptyTree

/**
 * Recursively flattens the [Commentary] trees into a single list for [threadId], copying each
 * parent's id, [Commentary.replyChain] and [Commentary.mentions] into its children.
 * The flattened list is passed through [Commentary.mergeDuplicates].
 */
fun List<Commentary>.flattenThread(threadId: String): List<Commentary> {
    val flattenedList = mutableListOf<Commentary>()
    forEach { flattenInto(it, threadId, flattenedList) }
    return Commentary.mergeDuplicates(flattenedList.toList())
}

/**
 * Adds the parent before its children, giving depth-first order; children are changed in place.
 * Example: A with child B with child C gives [A, B, C], and C.replyChain is [A, B].
 */
private fun flattenInto(
    commentary: Commentary,
    threadId: String,
    flattenedList: MutableList<Commentary>,
) {
    // Assign threadId
    commentary.threadId = threadId

    flattenedList.add(commentary)

    // Add current commentary's mention to the thread's collective list of mentions.
    // Note: this is used for representing all id <-> display_names from the API response.
    commentary.toMentionFromCommentary()?.let { mention ->
        commentary.mentions.putIfAbsent(mention.id, mention)
    }

    // Propagate the parent's id, reply chain and mentions to its children
    commentary.children?.forEach { childActivity ->
        childActivity.apply {
            replyToId = commentary.id
            // The parent's chain is copied before the parent itself, so every chain runs from the
            // root down to the direct parent.
            replyChain.addAll(commentary.replyChain)
            replyChain.add(commentary)
            mentions.putAll(commentary.mentions)
        }.also {
            flattenInto(it, threadId, flattenedList)
        }
    }
}

/**
 * Counts replies per parent id. Comments without replyToId are skipped, and an empty list gives an
 * empty map.
 */
fun List<Commentary>.countByKey(): MutableMap<String, Int> {
    val countByCommentId = mutableMapOf<String, Int>()

    forEach { comment ->
        comment.replyToId?.let { commentId ->
            countByCommentId[commentId] = (countByCommentId[commentId] ?: 0) + 1
        }
    }

    return countByCommentId
}
