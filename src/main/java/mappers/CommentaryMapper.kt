package mappers

import com.flipboard.data.models.Commentary
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/**
 * Turns the feed model's commentary into the data layer's [Commentary].
 */
object CommentaryMapper {
    /** A missing id becomes empty, and section links that name no section are dropped. */
    fun toDataCommentary(commentary: flipboard.model.Commentary): Commentary = Commentary(
        id = commentary.id ?: "",
        type = commentary.type,
        text = commentary.text,
        dateCreated = commentary.dateCreated,
        userId = commentary.userid,
        service = commentary.service,
        authorDisplayName = commentary.authorDisplayName,
        authorUsername = commentary.authorUsername,
        authorImage = commentary.authorImage?.toValidImage(),
        sectionLinks = commentary.sectionLinks.mapNotNull { it.toValidSectionLink() },
    )
}
