package adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import pager.TabPagerAdapter

/** The pages of suggested users, one per source; each tab shows the source's icon and no badge. */
abstract class SuggestedUsersPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager), TabPagerAdapter {
    abstract fun getPageIconResId(position: Int): Int

    override fun getTabIcon(position: Int): Int = getPageIconResId(position)

    override fun getTabTitle(position: Int): CharSequence? = getPageTitle(position)

    override fun getBadgeCount(position: Int): Int = 0
}
