package flipboard.gui.section

/**
 * Lets a component know whether its carousel page is currently active.
 */
interface CarouselPageCallback {
    /**
     * Receives true when the page becomes active and false when it stops being active.
     */
    fun setCarouselPageActive(pageActive: Boolean)
}
