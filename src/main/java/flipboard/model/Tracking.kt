package flipboard.model

/** The tracking events of a VAST linear creative, each with the URLs to call. */
class Tracking {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
