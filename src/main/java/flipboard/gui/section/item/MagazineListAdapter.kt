/*
 * RecyclerView adapter for a list of section package items that is fixed at construction. Each row
 * is created through PackageFranchiseCarouselViewHolder's factory for the given section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section
import app.ui.packages.PackageFranchiseCarouselViewHolder
import app.ui.packages.SectionPackageItem
import ads2.ActionHandler

class MagazineListAdapter(
    private val section: Section,
    private val actionHandler: ActionHandler,
    private val magazineList: List<SectionPackageItem>
) : RecyclerView.Adapter<PackageFranchiseCarouselViewHolder>() {


    override fun onBindViewHolder(holder: PackageFranchiseCarouselViewHolder, position: Int) {
        // Binds only the entry's wrapped item. The shared action handler, the false flag and the
        // "pagebox" label are the same for every row.
        holder.bind(magazineList[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageFranchiseCarouselViewHolder {
        return PackageFranchiseCarouselViewHolder.createViewHolder(section, parent)
    }

    override fun getItemCount() = magazineList.size
}
