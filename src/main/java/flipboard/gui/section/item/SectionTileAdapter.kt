/*
 * Supplies FeedItem rows to carousel view holders, with list diffing done by
 * FeedItem.diffUtilItemCallback. The tile type fixed at construction picks the view class for
 * every holder, and each bind passes the item at that position to the holder's binder.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionTileAdapter(private val adapterTileType: SquareTileType,
                         private val parentSection: Section?
) : ListAdapter<FeedItem, CarouselViewHolder>(FeedItem.diffUtilItemCallback) {

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        holder.binder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        // The when has no else branch, so it must cover every SquareTileType value.
        val view: BaseTileView = when (adapterTileType) {
            SquareTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            SquareTileType.TALL -> TallDiscoveryCarouselTile(parent.context)
        }

        return CarouselViewHolder(view, parentSection)
    }
}
