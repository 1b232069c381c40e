/*
 * Builds a square tile whose layout depends on which dimension constrains it, read from an XML
 * attribute that defaults to height. It inflates one of two layouts and then assigns the four
 * `BaseTileView` views from that layout. The attribute must be read before inflating, because it
 * decides which layout is used.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.core.R

class StandardSquareTile @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {

    private lateinit var dimensionConstrained: Dimension

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.StandardSquareTile, 0, 0)
        // default with height constraint if user didn't give constraint
        dimensionConstrained = Dimension.entries.getOrNull(array.getInt(R.styleable.StandardSquareTile_dimensionConstrainted, -1)) ?: Dimension.HEIGHT
        // The typed array is recycled once the value is read and is not used after this point.
        array.recycle()

        val viewLayout = when (dimensionConstrained) {
            Dimension.HEIGHT -> R.layout.standard_square_aspect_tile_height_constrained
            Dimension.WIDTH -> R.layout.standard_square_aspect_tile_width_constrained
        }
        inflate(context, viewLayout, this)

        // These lookups need the inflated layout, so they follow `inflate`.
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
