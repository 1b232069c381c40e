package notifications

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SubTabController
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The notifications page: one tab per [NotificationTab], each paged by [NotificationsPagerAdapter].
 */
class NotificationsContainerView(activity: FlipboardActivity) : SubTabController {

    override val view: View = activity.layoutInflater.inflate(R.layout.notifications_container, null)

    private val viewPager: ViewPager2 = view.findViewById(R.id.notifications_container_pager)

    init {
        val tabs = view.findViewById<TabLayout>(R.id.notifications_container_tabs)
        viewPager.adapter = NotificationsPagerAdapter(activity)
        TabLayoutMediator(tabs, viewPager) { tab, position ->
            tab.setText(NotificationTab.values()[position].tabTitleResId)
        }.attach()
    }

    private val currentTab: NotificationTab
        get() = NotificationTab.values()[viewPager.currentItem]

    /**
     * A null id, or one that matches no tab, leaves the current tab selected.
     */
    fun selectSubTab(targetSubTabId: String?) {
        val index = NotificationTab.values().indexOfFirst { it.tabId == targetSubTabId }
        if (index >= 0) {
            viewPager.setCurrentItem(index, false)
        }
    }

    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        selectSubTab(targetSubTabId)
    }

    override fun refresh() {
        NotificationsRepository.instance.refreshSection(currentTab)
    }

    fun getCurrentSection(): Section? = NotificationsRepository.instance.getSection(currentTab)

    fun getFeedItems(): List<FeedItem>? = getCurrentSection()?.items
}
