/*
 * Shows up to four publisher links as fixed tiles in an inflated grid layout. The tile, image and
 * title views are looked up once in init, in matching index order. bind stores the row's links and
 * fills tile i from link i. Click listeners read the stored links when the click happens, so they
 * follow whichever row was bound last.
 */
package home.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.util.ImageLoader

class PublisherGridRowViewHolder(parent: ViewGroup, eventHandler: RowEventHandler) :
    HomeRowViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_publisher_grid_row, parent, false)) {

    private val tiles: List<View>
    private val tileImages: List<ImageView>
    private val tileTitles: List<TextView>
    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tiles = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_1),
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_2),
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_3),
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_4)
        )
        // Each image and title is found inside its own tile, so the lists line up by index with
        // tiles.
        tileImages = tiles.map { it.findViewById<ImageView>(R.id.flipboard_tv_home_publisher_grid_tile_image) }
        tileTitles = tiles.map { it.findViewById<TextView>(R.id.flipboard_tv_home_publisher_grid_tile_title) }


        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                // A tile past the end of the list has no link, so getOrNull returns null and the
                // click is ignored.
                sectionLinks.getOrNull(index)?.apply {
                    eventHandler.onSectionLinkClick(this)
                }
            }
        }
    }

    override fun bind(item: HomeRow) {
        val publisherGridRow = item as PublisherGridRow
        this.sectionLinks = publisherGridRow.sectionLinks

        // With two links, tiles 0 and 1 are filled and tiles 2 and 3 are hidden. Links past the
        // fourth are never shown.
        for (i in 0..<TILE_LIMIT) {
            val link = sectionLinks.getOrNull(i)
            if (link != null) {
                tiles[i].visibility = View.VISIBLE
                ImageLoader.create(itemView.context).validImage(link.image).into(tileImages[i])
                tileTitles[i].text = link.title
            } else {
                // INVISIBLE keeps the empty tile's space, so the filled tiles stay in their grid
                // positions.
                tiles[i].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val TILE_LIMIT = 4

    }
}
