package flipboard.gui.board

import flipboard.model.Image

/**
 * The titles of a [SlidingTitleLayout] before its pager's adapter sets its own: no titles.
 */
class DefaultElements : SlidingTitleLayout.Elements {
    override fun getCount(): Int = 0

    override fun getTitle(position: Int): CharSequence = ""

    override fun getImage(position: Int): Image? = null

    override fun getSecondaryImage(position: Int): Image? = null

    override fun isFullWidth(position: Int): Boolean = false

    override fun isSticky(position: Int): Boolean = false
}
