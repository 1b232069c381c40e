package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.packages.PackageFranchiseCarouselViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One horizontal carousel tile for each item that links to a section (the recommended magazines
 * of a feed group). The list is fixed at construction.
 */
class SectionItemAdapter(
    private val section: Section,
    private val items: List<FeedItem>
) : RecyclerView.Adapter<PackageFranchiseCarouselViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageFranchiseCarouselViewHolder =
        PackageFranchiseCarouselViewHolder.createViewHolder(section, parent)

    override fun onBindViewHolder(holder: PackageFranchiseCarouselViewHolder, position: Int) {
        val item = items[position]
        holder.bindFeedItem(item, item.feedType, true)
    }

    override fun getItemCount() = items.size
}
