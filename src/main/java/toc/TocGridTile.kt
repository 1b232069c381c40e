package toc

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A tile of the section grid: the section's image, its title and an options button
 * (toc_grid_tile_options). While the image loads the tile shows the placeholder colour.
 */
class TocGridTile(context: Context) : FrameLayout(context) {

    private val imageView: FLMediaView
    private val titleView: TextView
    private var section: Section? = null
    private var placeholderResId = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.toc_grid_tile, this)
        imageView = findViewById(R.id.toc_grid_tile_image)
        titleView = findViewById(R.id.toc_grid_tile_title)
    }

    fun getImageView(): FLMediaView = imageView

    fun getSection(): Section? = section

    fun setPlaceholderResId(resId: Int) {
        placeholderResId = resId
    }

    fun setSection(section: Section) {
        this.section = section
        titleView.text = section.title
        ImageLoader.create(context).placeholder(placeholderResId).load(section.image).into(imageView)
    }
}
