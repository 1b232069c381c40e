/*
 * Turns a list of content-guide folders into explore pages, one per RecyclerView item. Each page
 * is a ListView filled by an ExploreItemAdapter, or a TV sub-tab presenter when its group id is
 * "tv". updateGroups must run first: it builds the pages through buildItems, which buckets
 * sections by subhead and packs brick sections into shared rows with packBricks, and then
 * refreshes the whole adapter. Packing rewrites the sections' bricks in place, and buildItems
 * checks the link that packing leaves on merged bricks.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import tv.TvSubTabController
import java.util.Locale
import text.StringUtils

class ExploreAdapter(private val activity: FlipboardActivity): RecyclerView.Adapter<ExploreViewHolder>() {

    /**
     * Pages in display order. updateGroups replaces this list as a whole, and the binding methods
     * read it by position.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    private fun buildItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items : MutableList<ContentDrawerListItem> = ArrayList()
        // Keyed by subhead in first-seen order; a null subhead is a key of its own.
        val subheadSectionsMap : MutableMap<String?, MutableList<ConfigSection>> = LinkedHashMap()

        sections.forEach { section ->
            val subHeader = if (section.brick != null) "" else section.subhead
            val list= subheadSectionsMap.getOrPut(subHeader) { ArrayList() }
            list.add(section)
        }
        // The "" bucket is taken out so the header loop below never sees it. Its sections that
        // have no brick, such as plain sections with an empty subhead, are not added anywhere.
        val group = subheadSectionsMap.remove("")

        // A brick already packed into another's row (the same guide reaches every open explore
        // page, and packing changes its sections) stays in that row.
        group?.filter {
            it.brick != null && it.brick!!.section == null
        }?.let { bricks ->
            if (bricks.isNotEmpty()) {
                items.addAll(packBricks(bricks.toMutableList()))
            }
        }
        subheadSectionsMap.forEach { (sectionHeader, sections) ->
            val nonEmptySubheadSections = sections.filter {
                it.remoteid != null
            }
            // A subhead whose sections all lack a remoteid adds nothing, not even its header.
            if (nonEmptySubheadSections.isNotEmpty()) {
                // Null or empty subheads add their sections without a header.
                sectionHeader?.takeIf {
                    it.isNotEmpty()
                }?.let {
                    items.add(ContentDrawerListItemHeader(it.uppercase(Locale.getDefault()), null))
                }
                items.addAll(nonEmptySubheadSections)
            }
        }
        return items
    }

    /**
     * Returns the first page whose group id matches, or -1.
     */
    fun indexOfGroup(groupId: String): Int {
        groups.forEachIndexed { index, group ->
            if (group.groupId == groupId) return index
        }
        return -1
    }

    fun titleAt(position: Int): String {
        return groups[position].title
    }

    val isEmpty: Boolean
        get() = groups.isEmpty()

    override fun onBindViewHolder(holder: ExploreViewHolder, position: Int) {

        // The TV page has no list; binding only opens its presenter with null sub-tab arguments.
        if (holder is ExploreViewHolder.PresenterViewHolder) {
            (holder.presenter).openSubTab(null, null)
            return
        }

        if (holder is ExploreViewHolder.ExploreListViewHolder){
            val items = groups[position].itemList
            // A new item adapter is made on every bind, so a recycled holder shows the items of
            // its new position.
            val exploreItemAdapter = ExploreItemAdapter(activity, items, groups[position].groupId,true)
            holder.listView.adapter = exploreItemAdapter
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewHolder {
        if (viewType == ITEM_TV) {
            val presenter = TvSubTabController(activity, false)
            return ExploreViewHolder.PresenterViewHolder(presenter)
        }
        val view = LayoutInflater
            .from(activity)
            .inflate(R.layout.fragment_discovery_explore_tab_list_view, parent, false)
        return ExploreViewHolder.ExploreListViewHolder(view)
    }

    fun updateGroups(configContentGuideSections: List<ConfigFolder>) {

        val items: ArrayList<ContentDrawerListItem> = arrayListOf()
        val groupList: ArrayList<ExploreViewItem> = arrayListOf()

        configContentGuideSections.forEach { folder ->
            if(folder.isGroup("exploreSpotlight")){
                folder.sections?.let { sections ->
                    sections.filter { it.brick != null }.let {
                        if (it.isNotEmpty()) {
                            val item = CarouselCard().apply {
                                this.sections = it
                            }
                            // The card goes to the front of the shared items list, which is the
                            // same list object that the "new" page holds. It therefore tops that
                            // page whatever the folder order, and it appears nowhere if there is
                            // no "new" folder.
                            items.add(0, item)
                        }
                    }
                }

            }

            else if(folder.isGroup("new")) {
                val item = GuideSwitch()
                items.add(ContentDrawerListItemHeaderWithGuideSwitcher(item))
                items.addAll(buildItems(folder.sections))
                groupList.add(ExploreViewItem(folder.title, folder.groupid, items))
            }

            else if(!folder.isGroup("simplifiedui") && StringUtils.isNotEmpty(folder.sections)) {
                var title = folder.title
                // An untitled folder gets "..." as its title.
                if (title.isNullOrEmpty()) {
                    title = "..."
                }
                groupList.add(ExploreViewItem(title, folder.groupid, buildItems(folder.sections)))
            }
        }

        groups = groupList
        // The whole page list changed, so every item is refreshed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the group id "tv" selects the presenter view type; every other page uses the list
        // layout.
        if (groups[position].groupId == "tv") return ITEM_TV
        return ITEM_HEADER
    }

    companion object {

        private const val ITEM_HEADER = 2
        private const val ITEM_TV = 1
        const val SPAN_COUNT = 8

        // Combines consecutive bricks of the same row width into dual or triple bricks
        // and drops the merged items from the list. Item type 4 is a section, 3 an item with children.
        private fun <T : ContentDrawerListItem> packBricks(contentDrawerSections: List<T>):
            List<T> {
            // Sections merged into an earlier row. They are removed only after the walk, so
            // indices stay stable while it runs.
            val skipItems = mutableListOf<T>()
            var currentSectionHead: String? = null
            // The index is kept by hand so that merged neighbours can be skipped with extra
            // increments.
            var i = 0
            while (i < contentDrawerSections.size) {
                val item = contentDrawerSections[i++] as T
                val nextItem = if (i < contentDrawerSections.size) {
                    contentDrawerSections[i]
                } else null

                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    if (section.brick != null) {
                        // Example: perRow values 2, 2, 3, 3, 3, 2 give a dual row of the first
                        // two, a triple row of the next three, and a dual row holding only the
                        // last brick.
                        if (section.brick!!.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.brick = section.brick
                            if (nextItem != null
                                && nextItem.itemType == 4) {
                                nextItem as ConfigSection
                                if (nextItem.brick != null
                                    && nextItem.brick!!.perRow == 2) {
                                    dualBrick.childBrick = nextItem.brick
                                    // buildItems checks for this link from the merged brick back
                                    // to its section and leaves such a brick out of a later pass.
                                    nextItem.brick!!.section = nextItem as ConfigSection?
                                    skipItems.add(nextItem as T)
                                    i++
                                }
                            }
                            section.brick = dualBrick
                        } else if (section.brick!!.perRow == 3) {
                            val tripleBrick = TripleBrick()
                            tripleBrick.brick = section.brick
                            if (nextItem != null
                                && nextItem.itemType == 4) {
                                nextItem as ConfigSection
                                if (nextItem.brick != null
                                    && nextItem.brick!!.perRow == 3) {
                                    tripleBrick.secondColumn = nextItem.brick
                                    nextItem.brick!!.section = nextItem as ConfigSection?
                                    skipItems.add(nextItem as T)
                                    i++
                                }
                            }
                            // This is read after any increment. When the second column was filled,
                            // it is the item two past the first; otherwise it re-checks the same
                            // neighbour, which fails again.
                            val nextNextItem = if (i < contentDrawerSections.size) {
                                contentDrawerSections[i]
                            } else null
                            if (nextNextItem != null
                                && nextNextItem.itemType == 4) {
                                nextNextItem as ConfigSection
                                if (nextNextItem.brick != null
                                    && nextNextItem.brick!!.perRow == 3) {
                                    tripleBrick.thirdColumn = nextNextItem.brick
                                    nextNextItem.brick!!.section = nextNextItem as ConfigSection?
                                    skipItems.add(nextNextItem as T)
                                    i++
                                }
                            }
                            // The first section keeps the row: its brick becomes the wrapper,
                            // which holds the old brick as the first column.
                            section.brick = tripleBrick
                        }
                    }
                    // A subhead equal to the current run's subhead is cleared, so only the first
                    // section of a run keeps it.
                    if (currentSectionHead != null && currentSectionHead == section.subhead) {
                        section.subhead = null
                    } else {
                        currentSectionHead = section.subhead
                    }
                }

                if (item.itemType == 3) {
                    val children = item.children
                    if (children != null) {
                        // Children are packed in place; the returned list is the same object.
                        packBricks(children)
                    }
                }
            }
            (contentDrawerSections as MutableCollection<T>).removeAll(skipItems)

            // Returns the list it was given, now without the merged items.
            return contentDrawerSections
        }
    }
}
