package com.flipboard.data.models

/**
 * A person or section that can be mentioned in a comment or caption. [id] is the section id of
 * the mentioned profile.
 */
data class Mention(
    val id: String,
    val fullName: String,
    val userName: String,
    val imageUrl: String? = null,
    val searchId: String? = null,
    val userImageUrl: String? = null,
    val service: String? = null,
    val url: String = "",
) {
    val displayName: String
        get() = fullName

    val screenName: String
        get() = userName
}
