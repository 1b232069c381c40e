package pager

/** A pager adapter whose pages SlidingTabLayout shows as tabs: an icon or a title for each page, and its badge count. */
interface TabPagerAdapter {
    fun getCount(): Int

    fun getTabIcon(position: Int): Int

    fun getTabTitle(position: Int): CharSequence?

    fun getBadgeCount(position: Int): Int
}
