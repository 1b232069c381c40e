/*
 * Backs a two-page ViewPager: page 0 lists members and page 1 lists experts, each a vertical
 * RecyclerView with its own ContributorAdapter. Both views are built once in init and reused, so
 * instantiateItem only attaches the existing view and destroyItem detaches it. The setters forward
 * data and bottom-reached callbacks to the matching adapter.
 */
package app.community

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorPagerAdapter(private val context: Context, private val section: Section) : PagerAdapter() {

    private val expertsAdapter: ContributorAdapter
    private val expertsView: RecyclerView
    private val membersAdapter: ContributorAdapter
    private val membersView: RecyclerView

    init {
        // The "experts" tab string gives expert rows a red avatar border; "members" gives white.
        this.membersAdapter = ContributorAdapter(context, "members", section)
        this.expertsAdapter = ContributorAdapter(context, "experts", section)
        this.membersView = RecyclerView(context)
        this.membersView.setLayoutManager(LinearLayoutManager(this.membersView.getContext(), RecyclerView.VERTICAL, false))
        this.membersView.setAdapter(this.membersAdapter)
        this.expertsView = RecyclerView(context)
        this.expertsView.setLayoutManager(LinearLayoutManager(this.expertsView.getContext(), RecyclerView.VERTICAL, false))
        this.expertsView.setAdapter(this.expertsAdapter)
    }

    /**
     * Appends to the experts list rather than replacing it; each call adds one page of results.
     */
    fun setExperts(experts: List<Commentary>) {
        this.expertsAdapter.addContributors(experts)
    }

    fun setMembers(members: List<Commentary>) {
        this.membersAdapter.addContributors(members)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        this.expertsAdapter.setOnBottomReached(onExpertsBottomReached)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        this.membersAdapter.setOnBottomReached(onMembersBottomReached)
    }

    /**
     * Any position other than 0 is titled as experts, matching the view chosen in instantiateItem.
     */
    override fun getPageTitle(position: Int): CharSequence {
        if (position == 0) {
            return this.context.getString(R.string.community_group_all_members)
        }
        return this.context.getString(R.string.community_group_experts)
    }

    override fun getCount(): Int {
        // Fixed at two pages; adding a page also needs changes in getPageTitle and
        // instantiateItem.
        return 2
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the RecyclerView that instantiateItem returned for this position.
        container.removeView(obj as View)
    }

    /**
     * The view itself is returned as the page key, which isViewFromObject matches by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val recyclerView = if (position == 0) membersView else expertsView
        container.addView(recyclerView)
        return recyclerView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    companion object
}
