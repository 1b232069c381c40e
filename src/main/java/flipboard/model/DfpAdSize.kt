package flipboard.model

/** A size an ad unit accepts. */
class DfpAdSize {
    var width: Int = 0
    var height: Int = 0
}
