package time

import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The badge of a fediverse user: the icon of the service that hosts the account, found by the
 * domain of the user id (a profile URL, or a handle ending in "@domain").
 */
object AvatarUrlBuilder {
    fun build(userId: String): String? {
        val domain = userId.toHttpUrlOrNull()?.host ?: userId.substringAfterLast('@', "").ifEmpty { null }
        return FlipboardManager.instance.getServiceIcon(null, domain)
    }

    fun buildAvatarUrl(userId: String): String? = build(userId)
}
