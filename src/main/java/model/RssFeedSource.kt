package model

/**
 * An RSS feed the server found or added for a URL.
 */
data class RssFeedSource(
    val remoteId: String,
    val title: String,
    val imageUrl: String? = null,
    val subtitle: String? = null,
)
