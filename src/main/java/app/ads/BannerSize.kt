package app.ads

/**
 * A banner ad size in dp that an ad query can ask for.
 */
enum class BannerSize(val width: Int, val height: Int) {
    _320x50(320, 50);

    companion object {
        /** The size with these dimensions, or null when none matches. */
        @JvmStatic
        fun fromDimensions(width: Int, height: Int): BannerSize? = entries.firstOrNull { it.width == width && it.height == height }
    }
}
