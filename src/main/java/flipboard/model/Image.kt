package flipboard.model

import android.graphics.PointF
import com.flipboard.data.models.ValidImage

/**
 * An image in up to four sizes, with its original size, dominant colors and focus point. The JSON
 * keys are the field names.
 */
class Image(
    var smallURL: String? = null,
    var mediumURL: String? = null,
    var largeURL: String? = null,
    var xlargeURL: String? = null,
    var original_url: String? = null,
    var url: String? = null,
) {
    var original_width: Int = 0
    var original_height: Int = 0
    /** Empty when the JSON gives none, as the image loader's placeholder code reads it. */
    var dominantColors: IntArray? = null
        get() = field ?: IntArray(0)
    var original_hints: String? = null
    var canSaveImage: Boolean = true

    /** Where the interesting part of the image is, as fractions of its size; the center if not given. */
    var focus: PointF = PointF(0.5f, 0.5f)

    /** The largest URL there is, or an empty string. */
    val largestAvailableUrl: String
        get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: original_url ?: url ?: ""

    /** The color to show behind the image: its first dominant color. */
    val backgroundColorHint: Int? get() = dominantColors?.firstOrNull()

    /** The URL to show when any size will do: the medium one first. */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL ?: xlargeURL ?: original_url ?: url

    val smallestUrl: String? get() = smallURL ?: mediumURL ?: largeURL ?: xlargeURL ?: original_url ?: url

    /** A still image: the server hints animated ones with "animated". */
    val isStill: Boolean get() = original_hints?.contains("animated") != true

    /** A graphic (a drawing, a logo) rather than a photo, as the server hints it. */
    val isGraphic: Boolean get() = original_hints?.contains("graphic") == true

    /** An image the server asks to show whole, never cropped. */
    fun noCrop(): Boolean = original_hints?.contains("nocrop") == true

    fun hasValidUrl(): Boolean = largestAvailableUrl.isNotEmpty()

    /** Width over height of the original, 1 when the size is not known. */
    fun aspectRatio(): Float =
        if (original_width > 0 && original_height > 0) original_width.toFloat() / original_height else 1f

    /** The smallest URL whose size covers [width] x [height], else the largest there is. */
    fun getBestFitUrl(width: Int, height: Int): String {
        val longest = maxOf(width, height)
        val fit = when {
            longest <= SMALL_SIZE -> smallURL ?: mediumURL ?: largeURL ?: xlargeURL
            longest <= MEDIUM_SIZE -> mediumURL ?: largeURL ?: xlargeURL
            longest <= LARGE_SIZE -> largeURL ?: xlargeURL
            else -> xlargeURL
        }
        return fit ?: largestAvailableUrl
    }

    companion object {
        private const val SMALL_SIZE = 240
        private const val MEDIUM_SIZE = 500
        private const val LARGE_SIZE = 1000
    }
}

/** The image as the new feed's [ValidImage], or null when it has no URL. */
fun Image.toValidImage(): ValidImage? {
    val image = ValidImage.create(smallURL, mediumURL, largeURL, xlargeURL ?: original_url ?: url, original_width, original_height)
    return image?.copy(focusPoint = focus, isAnimated = !isStill)
}

/** The smallest URL there is, or an empty string, also when there is no image. */
fun Image?.getSmallestAvailableUrl(): String =
    this?.let { it.smallURL ?: it.mediumURL ?: it.largeURL ?: it.xlargeURL ?: it.original_url ?: it.url } ?: ""
