package com.flipboard.data.models

/**
 * One comment, like, flip or contributor entry of an item's commentary.
 *
 * The constructor holds what the server sends. The fields in the body are filled on the client
 * while a thread is flattened: [threadId], [replyToId], [replyChain] (the ancestors, root first)
 * and [mentions] (id to mention for every author seen above this comment).
 */
data class Commentary(
    val id: String = "",
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long? = null,
    val userId: String? = null,
    val authorId: String? = null,
    val service: String? = null,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorImage: ValidImage? = null,
    val userImageUrl: String? = null,
    val sectionLinks: List<ValidSectionLink>? = null,
    val socialId: String? = null,
    val contentId: String? = null,
    val remoteId: String? = null,
    var parentCommentId: String? = null,
    val hidden: Boolean? = null,
    val isRemovable: Boolean = false,
    val children: List<Commentary>? = null,
) {
    var threadId: String? = null

    var replyToId: String? = null

    val replyChain: MutableList<Commentary> = mutableListOf()

    val mentions: MutableMap<String, Mention> = linkedMapOf()

    val parents: List<Commentary>
        get() = replyChain

    val parentIds: List<String>
        get() = replyChain.map { it.id }

    fun getDisplayName(): String? = authorDisplayName


    companion object {
        /**
         * Keeps the first commentary of each id, in list order; the mentions of a later duplicate
         * are added to the kept one.
         */
        fun mergeDuplicates(commentaries: List<Commentary>): List<Commentary> {
            val byId = linkedMapOf<String, Commentary>()
            for (commentary in commentaries) {
                val kept = byId[commentary.id]
                if (kept == null) {
                    byId[commentary.id] = commentary
                } else {
                    commentary.mentions.forEach { (key, mention) -> kept.mentions.putIfAbsent(key, mention) }
                }
            }
            return byId.values.toList()
        }
    }
}
