package app.feed

import com.flipboard.data.models.Commentary

/**
 * What a comment row shows and acts on: the comment and its text with mentions.
 */
class CommentMenuState(
    val commentary: Commentary,
    val mentionsString: MentionsString,
) {
    companion object {
        fun from(commentary: Commentary): CommentMenuState =
            CommentMenuState(commentary, MentionsFormatter.format(commentary.text.orEmpty(), commentary.sectionLinks))
    }
}
