package app.feed

import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

/**
 * Builds a [MentionsString] from server text: each section link that can be a mention becomes one
 * at the first place its title stands in the text.
 */
object MentionsFormatter {
    fun format(text: String, sectionLinks: List<ValidSectionLink>?): MentionsString {
        val mentions = mutableListOf<Pair<Mention, Int>>()
        sectionLinks?.forEach { link ->
            val mention = link.toMention() ?: return@forEach
            var index = text.indexOf(mention.displayName)
            while (index >= 0 && mentions.any { (m, start) -> index < start + m.displayName.length && start < index + mention.displayName.length }) {
                index = text.indexOf(mention.displayName, index + 1)
            }
            if (index >= 0) {
                mentions += mention to index
            }
        }
        return MentionsString(text, mentions)
    }
}
