package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An image that has at least one usable URL. [url] is the largest URL available; the sized URLs
 * are kept so that [buildUrl] can pick the smallest one that still covers a requested size.
 */
@Parcelize
data class ValidImage(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
    val smallUrl: String? = null,
    val mediumUrl: String? = null,
    val largeUrl: String? = null,
    val xlargeUrl: String? = null,
    val focusPoint: PointF = PointF(0.5f, 0.5f),
    val isAnimated: Boolean = false,
    val isPlaceholder: Boolean = false,
    val backgroundColorHint: Int? = null,
    val path: String? = null,
) : Parcelable {

    /**
     * Largest side, in pixels, of each sized URL that is present, smallest first.
     */
    val sizes: IntArray
        get() = sizedUrls().map { it.first }.toIntArray()

    val aspectRatio: Float
        get() = if (height > 0) width.toFloat() / height.toFloat() else 0f

    fun hasDimensions(): Boolean = width > 0 && height > 0

    /**
     * The smallest sized URL whose size covers the larger side asked for, else [url].
     */
    fun buildUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String {
        val wanted = maxOf(width, height)
        return sizedUrls().firstOrNull { it.first >= wanted }?.second ?: url
    }

    private fun sizedUrls(): List<Pair<Int, String>> = listOfNotNull(
        smallUrl?.let { SMALL_SIZE to it },
        mediumUrl?.let { MEDIUM_SIZE to it },
        largeUrl?.let { LARGE_SIZE to it },
        xlargeUrl?.let { XLARGE_SIZE to it },
    )

    companion object {
        private const val SMALL_SIZE = 240
        private const val MEDIUM_SIZE = 500
        private const val LARGE_SIZE = 1000
        private const val XLARGE_SIZE = 2000

        /**
         * Null when no URL is given; the largest given URL becomes [url].
         */
        @JvmStatic
        fun create(
            smallUrl: String?,
            mediumUrl: String? = null,
            largeUrl: String? = null,
            xlargeUrl: String? = null,
            width: Int = 0,
            height: Int = 0,
        ): ValidImage? {
            val largest = xlargeUrl ?: largeUrl ?: mediumUrl ?: smallUrl ?: return null
            return ValidImage(largest, width, height, smallUrl, mediumUrl, largeUrl, xlargeUrl)
        }
    }
}
