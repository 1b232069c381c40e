package flipboard.model

/** The ad server's answer to an ad query. */
class FlintObject {
    @JvmField
    var ads: List<Ad>? = null
}
