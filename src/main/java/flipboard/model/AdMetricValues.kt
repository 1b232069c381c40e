package flipboard.model

import app.feed.ExpandPrompt

/**
 * The metric URLs of an ad: each names the event the app reports when it happens. The JSON keys
 * are the field names.
 */
class AdMetricValues {
    var viewed: String? = null
    var display: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var like: String? = null
    var share: String? = null
    var flip: String? = null
    var follow: String? = null
    var unfollow: String? = null
    var pause: String? = null
    var rewind: String? = null
    var loops: String? = null
    var playback_duration: String? = null
    var ad_unsafe_position: String? = null
    var playback_start: String? = null
    var playback_first_quartile: String? = null
    var playback_midpoint: String? = null
    var playback_third_quartile: String? = null
    var playback_complete: String? = null

    /** The metric of a video position: 0 is the start, 1 to 3 the quartiles, 4 the end. */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> playback_start
        1 -> playback_first_quartile
        2 -> playback_midpoint
        3 -> playback_third_quartile
        4 -> playback_complete
        else -> null
    }
}

/** The ad metric an image item keeps: the one reported when the ad is tapped to expand. */
fun AdMetricValues.toValidAdMetrics(): ExpandPrompt = ExpandPrompt(tapToExpand = tap_to_expand)
