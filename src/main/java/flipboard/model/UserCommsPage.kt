package flipboard.model

import java.io.Serializable

/**
 * One page of a full-screen education item, with its light and dark theme images.
 */
class UserCommsPage(
    val id: String? = null,
    val title: String? = null,
    val image: Image? = null,
    val text: String? = null,
    val darkImage: Image? = null,
    val actionUrl: String? = null
) : Serializable
