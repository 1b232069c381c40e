/*
 * Builds the contributors panel of a community group section: a title, a description line and tabs
 * of members and experts. The description joins a member count from sidebar metrics with the
 * section's author description; the count is computed off the main thread and applied on it. With
 * a join target, the first page of each list is requested at once, and later pages are requested
 * when a list's last row is bound, using the page key of the previous response. A flag per list
 * keeps at most one request in flight for that list.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.EmptyConsumer
import rx.LifecycleBinder
import text.RxSequence
import text.StringFormatter
import java.util.concurrent.atomic.AtomicBoolean

class ContributorsSection(private val activity: FlipboardActivity, private val section: Section) {
    val view: View
    private val pagerAdapter: ContributorPagerAdapter
    private val tabLayout: TabLayout
    private val viewPager: GroupMemberViewPager
    /**
     * Null before the first response and whenever a response carries no key; a null key stops
     * loadMembersPage from requesting more.
     */
    private var membersPageKey: String? = null
    /**
     * Rejects new member requests while one is running, since the last row can be bound again
     * before the page arrives.
     */
    private val membersLoading = AtomicBoolean(false)
    private var expertsPageKey: String? = null
    private val expertsLoading = AtomicBoolean(false)
    private val titleView: TextView
    private val descriptionView: TextView

    init {
        this.view = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null as ViewGroup?)
        this.titleView = view.findViewById<TextView>(R.id.community_group_contributors_title)
        this.descriptionView = this.view.findViewById<TextView>(R.id.community_group_contributors_description)
        this.tabLayout = this.view.findViewById(R.id.community_group_contributors_tab)
        this.viewPager = this.view.findViewById(R.id.community_group_contributors_view_pager)
        // Swiping is disabled on tablets, leaving the tabs to switch pages.
        this.viewPager.setDisableSwipe(FlipboardManager.instance.isTablet)
        this.pagerAdapter = ContributorPagerAdapter(activity, this.section!!)

        titleView.setText(section.title)
        // Filtering runs on a computation thread and the result is handled on the main thread,
        // where the description view is updated.
        RxSequence.observeOnMain(RxSequence.subscribeOnComputation(section.sidebarGroups)
                .map { sidebarGroups: List<SidebarGroup> -> ContributorsSidebarFilter.filter(sidebarGroups) })
                .doOnNext { sidebarGroups: List<SidebarGroup> ->
                    val firstGroupWithmetrics = sidebarGroups.firstOrNull { sidebarGroup: SidebarGroup -> sidebarGroup.metrics != null }
                    // Stays 0 when no filtered group has metrics or none of its metrics has type
                    // "contributors", and the count and separator are then omitted.
                    var membersCount = 0
                    if (firstGroupWithmetrics != null) {
                        membersCount = firstGroupWithmetrics.metrics?.firstOrNull { metric -> metric.type == "contributors" }?.raw ?: 0
                    }
                    val descriptionBuilder = StringBuilder()
                    // With 12 members the text is the plural-formatted count, the separator, then
                    // the author description; with 0 only the author description is shown.
                    if (membersCount > 0) {
                        val subtitle = StringFormatter.formatPlural(activity.getResources().getString(R.string.manage_people_magazine_members_plural_format), membersCount)
                        val separator = activity.getResources().getString(R.string.attribution_inline_activity_separator)
                        descriptionBuilder.append(subtitle).append(separator)
                    }
                    descriptionView.setText(descriptionBuilder.append(this.section.meta.authorDescription))
                }.subscribe()

        viewPager.setAdapter(pagerAdapter)
        tabLayout.setupWithViewPager(viewPager)
        val joinTarget = this.section.meta.joinTarget
        if (joinTarget != null) {
            // The first loads pass the still-null page keys, asking for the first page.
            loadMembers(joinTarget, membersPageKey)
            loadExperts(joinTarget, expertsPageKey)
            // Without a join target no list is loaded and no paging callback is set, so both tabs
            // stay empty.
            pagerAdapter.setOnMembersBottomReached { loadMembersPage(joinTarget) }
            pagerAdapter.setOnExpertsBottomReached { loadExpertsPage(joinTarget) }
        }
    }

    private fun loadExpertsPage(target: String) {
        // Nothing is requested when the last response gave no page key, which ends paging for
        // experts.
        expertsPageKey?.let {
            loadExperts(target, it)
        }
    }

    private fun loadMembersPage(target: String) {
        membersPageKey?.let {
            loadMembers(target, it)
        }
    }

    private fun loadExperts(target: String, pageKey: String?) {
        // compareAndSet lets only one caller start a request; a call made while one is running is
        // dropped, not queued.
        if (expertsLoading.compareAndSet(false, true)) {
            // Requests pages of 50 entries.
            val expertsRequest = FlipboardManager.instance.configProvider.apiService.getCommunityGroupExperts(target, 50, pageKey)
            // The request runs on the IO scheduler, is tied to the panel view's lifecycle, and
            // delivers on the main thread, where the adapter is updated.
            RxSequence.observeOnMain(LifecycleBinder.bindToView(RxSequence.subscribeOnIo(expertsRequest), view)).doOnNext { contributorsResponse ->
                val experts = contributorsResponse.contributors
                pagerAdapter.setExperts(experts)
                // This key feeds the next page request; null ends paging.
                expertsPageKey = contributorsResponse.pageKey
            }.doFinally { expertsLoading.set(false) }.subscribe(EmptyConsumer())
        }
    }

    private fun loadMembers(target: String, pageKey: String?) {
        // Mirrors loadExperts for the members list, with its own flag and page key.
        if (membersLoading.compareAndSet(false, true)) {
            val membersRequest = FlipboardManager.instance.configProvider.apiService.getCommunityGroupMembers(target, 50, pageKey)
            RxSequence.observeOnMain(LifecycleBinder.bindToView(RxSequence.subscribeOnIo(membersRequest), view)).doOnNext { contributorsResponse ->
                val groups = contributorsResponse.contributors
                pagerAdapter.setMembers(groups)
                membersPageKey = contributorsResponse.pageKey
            }.doFinally { membersLoading.set(false) }.subscribe(EmptyConsumer())
        }
    }
}
