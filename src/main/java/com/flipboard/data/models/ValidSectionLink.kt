package com.flipboard.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A section link that has a remote id, so that it can be opened.
 */
@Parcelize
data class ValidSectionLink(
    val remoteId: String,
    val type: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val userName: String? = null,
    val searchId: String? = null,
    val userImageUrl: String? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val authorDisplayName: String? = null,
) : Parcelable {

    val id: String
        get() = remoteId
    val remoteid: String get() = remoteId

    val isAuthor: Boolean
        get() = type == TYPE_AUTHOR

    val isAuthorLink: Boolean
        get() = isAuthor

    val isMagazine: Boolean
        get() = type == TYPE_MAGAZINE

    val imageUrl: String?
        get() = image?.url

    val subtitle: String? get() = description

    fun linkKey(): String = remoteId

    companion object {
        const val TYPE_AUTHOR = "author"
        const val TYPE_MAGAZINE = "magazine"
    }
}
