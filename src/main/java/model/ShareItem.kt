package model

import com.flipboard.networking.flap.response.SectionLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One like or flip of an item as the shares and likes calls send it: who did it, and for a flip
 * the magazine it went into among [sectionLinks].
 */
@Serializable
data class ShareItem(
    val id: String = "",
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long? = null,
    @SerialName("userid")
    val userId: String? = null,
    val service: String? = null,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    @SerialName("userImageURL")
    val userImageUrl: String? = null,
    val authorImage: AuthorImage? = null,
    val sectionLinks: List<SectionLink> = emptyList(),
) {
    /** The person's picture in up to four sizes. */
    @Serializable
    data class AuthorImage(
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        @SerialName("original_width")
        val width: Int = 0,
        @SerialName("original_height")
        val height: Int = 0,
    )
}
