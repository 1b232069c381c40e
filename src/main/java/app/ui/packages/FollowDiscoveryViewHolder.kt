/*
 * Shows a FranchiseCardItem's topic recommendations in a FollowDiscoveryListView, capping its
 * height at the value given at construction and refreshing its topics from the section on each
 * bind.
 */
package app.ui.packages

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

/**
 * Topic recommendations, presented as a list.
 *
 */
class FollowDiscoveryViewHolder(
    context: Context,
    parent: ViewGroup?,
    private val maxHeight: Int
) : PackageViewHolder(LayoutInflater.from(context)
    .inflate(R.layout.item_follow_discovery_list, parent, false))
{
    private lateinit var recommendedTopicsItem: FranchiseCardItem
    /**
     * The layout's root view must be a FollowDiscoveryListView, or this cast fails at
     * construction.
     */
    private val listView: FollowDiscoveryListView = itemView as FollowDiscoveryListView

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other PackageItem type makes this cast throw.
        recommendedTopicsItem = packageItem as FranchiseCardItem

        listView.maxHeight = maxHeight
        listView.updateTopics(section, recommendedTopicsItem.franchiseItem)
    }
}
