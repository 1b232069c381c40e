package flipboard.io

/**
 * How many favorites (sections on home, cover stories aside) the user has.
 */
object FavoriteCounter {
    fun count(): Int = FlipboardIo.homeSections.size()
}
