package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields every content-API answer carries. The error fields use the server's lowercase keys,
 * the same keys the app's Gson models read from these answers.
 */
@Serializable
open class FlapResult {
    var success: Boolean = false
    var code: Int? = null
    var message: String? = null

    @SerialName("errormessage")
    var errorMessage: String? = null

    @SerialName("errorcode")
    var errorCode: Int? = null

    val isSuccess: Boolean
        get() = success
}
