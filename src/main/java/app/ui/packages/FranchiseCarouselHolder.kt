/*
 * Binds a franchise carousel package item, which shows a title, a description and a horizontal
 * list of section link items. bind stores the section and the item list in lateinit fields that
 * the inner CarouselAdapter reads, so bind must run before the list asks for its items or views,
 * or those reads throw. Each bind recomputes the compact flag and then calls notifyDataSetChanged
 * so the list rebinds with the new items.
 */
package app.ui.packages

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads2.ActionHandler
import app.feed.ValidItem
import app.feed.SectionItem
import ui.bindText
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class FranchiseCarouselHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_franchise_carousel_gateway, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_carousel_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_franchise_carousel_description)
    private val itemList: RecyclerView = itemView.findViewById(R.id.package_franchise_carousel_item_list)

    private lateinit var section: Section
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>

    private val adapter = CarouselAdapter()
    /**
     * Read lazily from the item view's resources, on the first getItemOffsets call.
     */
    private val spacing by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_12)
    }

    init {
        itemList.layoutManager = LinearLayoutManager(itemList.context, LinearLayoutManager.HORIZONTAL, false)
        itemList.adapter = this.adapter
        // Every view gets right spacing of spacing_12; only a view for which parent.getChildAdapterPosition returns 0
        // also gets the same spacing on its left.
        itemList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = spacing
                }
                outRect.right = spacing
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section

        // The casts throw if the item is not a FranchiseCarouselItem, or is not a HasContentItems.
        val carouselItem = (packageItem as FranchiseCarouselItem)
        titleView.bindText(carouselItem.title)
        descriptionView.bindText(carouselItem.text)
        this.sectionLinkItems = (packageItem as HasContentItems).items

        // Compact mode is on when any item is a SectionItem with feed type profile or topic, and
        // an empty list gives false.
        adapter.setCompact(sectionLinkItems.any {
            it is SectionItem<*> && (it.feedType == "profile" || it.feedType == "topic")
        })
        adapter.notifyDataSetChanged()
    }

    /**
     * A [RecyclerView.Adapter] which creates and binds the views for the carousel's section link items.
     */
    inner class CarouselAdapter : RecyclerView.Adapter<PackageFranchiseCarouselViewHolder>() {

        /**
         * Passed to every bound holder and set through setCompact before notifyDataSetChanged.
         */
        private var compact: Boolean = false

        override fun onBindViewHolder(holder: PackageFranchiseCarouselViewHolder, position: Int) {
            // Each holder is bound with the source tag ngl_carousel.
            holder.bind(sectionLinkItems[position], actionHandler, compact, "ngl_carousel")
        }

        /**
         * Every view type gets the same kind of holder, built for the section stored by the latest
         * bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PackageFranchiseCarouselViewHolder.createViewHolder(section, parent)

        override fun getItemCount(): Int = sectionLinkItems.size

        fun setCompact(compact: Boolean) {
            this.compact = compact
        }
    }
}
