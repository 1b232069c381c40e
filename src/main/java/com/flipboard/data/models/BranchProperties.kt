package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Referring parameters of a Branch deep link. The custom keys are the control parameters the app
 * puts on the links it generates; "+clicked_branch_link" and "~referring_link" are Branch's own.
 */
@Serializable
data class BranchProperties(
    @SerialName("remote_id")
    val remoteId: String? = null,
    @SerialName("section_title")
    val sectionTitle: String? = null,
    @SerialName("from_user")
    val userFromSectionId: String? = null,
    @SerialName("from_user_id")
    val userFromId: String? = null,
    @SerialName("from_user_name")
    val userName: String? = null,
    @SerialName("from_user_image")
    val userImageUrl: String? = null,
    @SerialName("+clicked_branch_link")
    val clickedBranchLink: Boolean = false,
    @SerialName("~referring_link")
    val referringLink: String? = null,
)
