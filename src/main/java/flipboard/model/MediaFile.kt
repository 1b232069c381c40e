package flipboard.model

/** A video file of a VAST linear creative. */
class MediaFile {
    var uri: String? = null
    var type: String? = null
    var width: Int = 0
}
