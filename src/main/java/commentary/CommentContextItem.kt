package commentary

import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink
import kotlinx.parcelize.Parcelize

/**
 * Represents an item for which a comment was posted, with the information necessary for rendering it in
 * the comment view.
 *
 * @property title the title of the item, if any
 * @property captionText the caption for the item, if any
 * @property sectionLinks a list of section links for the item, if any
 * @property attribution the author attribution for the item, if any
 * @property imageUrl the URL for an image for the item
 * @property isStatus indicates whether this is a status update
 * @property isFlipAttribution indicates whether this is a flip attribution
 */
@Parcelize
data class CommentContextItem(
    val title: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean
) : Parcelable
