/*
 * Shows up to three section links as tiles in an inflated grid layout. The tile, image and title
 * views are found on the root view and matched by index. bind stores the row's links and fills
 * slot i from link i. Each tile's click listener looks up its link by index when the click
 * happens, so clicks follow the most recent bind. Unlike the publisher grid, unused tiles are
 * collapsed rather than left as blank space.
 */
package home.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader

class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: RowEventHandler) : HomeRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_section_grid_row, parent, false)) {

    private val tiles: List<View>
    private val images: List<FLMediaView>
    private val titles: List<TextView>
    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tiles = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_1),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_2),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_3)
        )
        // The images and titles are looked up on the root view, not inside each tile, so their
        // order must match the tile order.
        images = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_1),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_2),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_3)
        )
        titles = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_1),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_2),
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_3)
        )

        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                // A click on a tile beyond the bound links finds no link and does nothing.
                sectionLinks.getOrNull(index)?.apply {
                    eventHandler.onSectionLinkClick(this)
                }
            }
        }
    }
    override fun bind(item: HomeRow) {
        val sectionGridRow = item as SectionGridRow
        this.sectionLinks = sectionGridRow.sectionLinks

        // With one link, tile 0 is shown and tiles 1 and 2 are collapsed. Any links beyond the
        // third are ignored.
        for (i in 0..<TILE_LIMIT) {
            val link = sectionLinks.getOrNull(i)
            if (link != null) {
                tiles[i].visibility = View.VISIBLE
                ImageLoader.create(itemView.context).validImage(link.image).into(images[i])
                titles[i].text = link.title
            } else {
                // GONE removes the tile from layout, so the remaining tiles can take up its space.
                tiles[i].visibility = View.GONE
            }
        }
    }

    companion object {
        private const val TILE_LIMIT = 3

    }
}
