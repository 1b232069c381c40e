package model

import app.feed.CommentaryProvider
import com.flipboard.networking.flap.response.SectionLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One comment as the comments calls send it. [children] holds the replies that came with it;
 * [childCount] is how many replies it has in all.
 */
@Serializable
data class Comment(
    val id: String = "",
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long? = null,
    @SerialName("userid")
    val userId: String? = null,
    val authorId: String? = null,
    val service: String? = null,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    @SerialName("userImageURL")
    val userImageUrl: String? = null,
    val sectionLinks: List<SectionLink> = emptyList(),
    val socialIds: List<String> = emptyList(),
    val contentId: String? = null,
    @SerialName("remoteid")
    val remoteId: String? = null,
    val hidden: Boolean? = null,
    @SerialName("canDelete")
    val isRemovable: Boolean = false,
    val childCount: Int = 0,
    var children: List<Comment> = emptyList(),
)

/**
 * The activity of one social id: its comments, likes and flips.
 */
@Serializable
data class RootComment(
    val socialId: String = "",
    val socialIds: List<String> = emptyList(),
    val comments: List<Comment> = emptyList(),
    var likes: List<Comment> = emptyList(),
    val flips: List<Comment> = emptyList(),
    val pageKey: String? = null,
    val commentCount: Int? = null,
    val section: SectionLink? = null,
) {
    /**
     * True when the user with [serviceId] on [provider] likes this.
     */
    fun isLikedBy(provider: CommentaryProvider, serviceId: String?): Boolean =
        likes.any { it.service == provider.name && it.userId == serviceId }

    /**
     * Adds the user's like, or takes it away, in this local copy.
     */
    fun updateLiked(
        isLiked: Boolean,
        provider: CommentaryProvider,
        serviceId: String?,
        screenName: String?,
        name: String?,
        profileImageUrl: String?,
        uid: String?,
    ) {
        val others = likes.filterNot { it.service == provider.name && it.userId == serviceId }
        likes = if (isLiked) {
            others + Comment(
                type = "like",
                service = provider.name,
                userId = serviceId,
                authorId = uid,
                authorUsername = screenName,
                authorDisplayName = name,
                userImageUrl = profileImageUrl,
            )
        } else {
            others
        }
    }
}
