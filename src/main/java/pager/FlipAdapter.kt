package pager

import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * The pages of a flip view: it asks the adapter for its pages the way a ViewPager does.
 */
abstract class FlipAdapter : PagerAdapter() {
    /** Opens a batch of page changes on the flip [view], as [startUpdate] does for a pager. */
    fun unbind(view: ViewGroup) = startUpdate(view)

    /** Closes the batch [unbind] opened, so the [view]'s pages are settled. */
    fun bind(view: ViewGroup) = finishUpdate(view)
}
