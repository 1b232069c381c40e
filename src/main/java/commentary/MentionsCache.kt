/*
 * Holds MentionsString values by id in one process-wide LRU cache of at most ten entries, evicting
 * the least recently used entry when an eleventh is added.
 */
package commentary

import androidx.collection.LruCache
import app.feed.MentionsString

object MentionsCache {
    private val mentionsById = LruCache<String, MentionsString>(10)
    internal fun getMentions(id: String): MentionsString {
        val mentionsString = mentionsById[id]
        // A miss returns a new MentionsString without storing it, so each later miss builds
        // another.
        return mentionsString ?: MentionsString()
    }
    internal fun putMentions(id: String, mentionsString: MentionsString) {
        mentionsById.put(id, mentionsString)
    }
    internal fun saveMentions(id: String, mentionsString: MentionsString) = putMentions(id, mentionsString)
    internal fun removeMentions(id: String) {
        mentionsById.remove(id)
    }
}
