package pager

import androidx.viewpager.widget.PagerAdapter
import flipboard.flip.FlipView

/**
 * The pages of a flip view: it asks the adapter for its pages the way a ViewPager does.
 */
abstract class FlipAdapter : PagerAdapter() {
    /** Opens a batch of page changes on [view], as [startUpdate] does for a pager. */
    fun unbind(view: FlipView) = startUpdate(view)

    /** Closes the batch [unbind] opened, so [view]'s pages are settled. */
    fun bind(view: FlipView) = finishUpdate(view)
}
