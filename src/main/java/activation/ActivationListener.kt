package activation

/**
 * A view told when its page or row becomes active (shown as the current page, or focused in a
 * list) and when it stops being so.
 *
 * The views name the call in several ways. Each name hands the call on to the next, so a view
 * that overrides any one of them is reached through [setActive]. The return value tells whether
 * the view takes the new state.
 */
interface ActivationListener {
    fun setActive(active: Boolean): Boolean = onActiveChanged(active)

    fun onActiveChanged(active: Boolean): Boolean = onPageActiveChanged(active)

    fun onPageActiveChanged(active: Boolean): Boolean = setPageActive(active)

    fun setPageActive(active: Boolean): Boolean = acceptsActive(active)

    fun acceptsActive(active: Boolean): Boolean = onFocusChanged(active)

    fun onFocusChanged(active: Boolean): Boolean = onVisibilityChanged(active)

    fun onVisibilityChanged(active: Boolean): Boolean = active

    /**
     * The time in milliseconds the view was active, reported once it stops being active.
     */
    fun onTimeSpent(timeSpentMillis: Long) {}
}
