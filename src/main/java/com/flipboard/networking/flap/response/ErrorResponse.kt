package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a failed content-API call.
 */
@Serializable
data class ErrorResponse(
    val success: Boolean = false,
    val code: Int? = null,
    val message: String? = null,
    @SerialName("errormessage")
    val errorMessage: String? = null,
    @SerialName("errorcode")
    val errorCode: Int? = null,
)
