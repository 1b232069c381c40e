package content

import app.feed.MentionsString
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

/** The text of a comment with its mentions placed where their names stand in it. */
object CommentaryText {

    /** Every place a mentioned person's name stands in the comment's text becomes a mention. */
    fun fromCommentary(commentary: Commentary): MentionsString {
        val text = commentary.text ?: ""
        val placed = ArrayList<Pair<Mention, Int>>()
        commentary.mentions.values.forEach { mention ->
            val name = mention.displayName
            if (name.isNotEmpty()) {
                var start = text.indexOf(name)
                while (start >= 0) {
                    placed.add(mention to start)
                    start = text.indexOf(name, start + name.length)
                }
            }
        }
        return MentionsString(text, placed.sortedBy { it.second })
    }
}

/** The first link to a magazine among [links]. */
fun findMagazineLink(links: List<ValidSectionLink>): ValidSectionLink? =
    links.firstOrNull { it.feedType == "magazine" }
