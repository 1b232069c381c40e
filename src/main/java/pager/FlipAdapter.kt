package pager

import androidx.viewpager.widget.PagerAdapter

/**
 * The pages of a flip view: it asks the adapter for its pages the way a ViewPager does.
 */
abstract class FlipAdapter : PagerAdapter()
