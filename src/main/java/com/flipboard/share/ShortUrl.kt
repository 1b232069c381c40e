package com.flipboard.share

import com.flipboard.networking.flap.response.ShortenUrlResponse

/** A shortened link the server made. */
data class ShortUrl(val shortURL: String?)

/** The short link this response holds. */
fun ShortenUrlResponse.toShortUrl(): ShortUrl = ShortUrl(result)
