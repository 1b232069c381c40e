/*
 * Builds a tall carousel tile by inflating one fixed layout into itself and assigning the image,
 * title and two subtitle views that `BaseTileView` uses. Unlike the square tile, it reads no
 * attributes, so its shape comes only from that layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.core.R

/*
 * a tall carousel tile
 */
class TallDiscoveryCarouselTile @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0) :
        BaseTileView(context, attrs, defStyleRes) {
    init {
        inflate(context, R.layout.tall_discovery_carousel_item, this)
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
