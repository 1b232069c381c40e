/*
 * Abstract ConstraintLayout base for suggested-item tiles. It holds the section and feed item a
 * tile shows, plus four child views that a subclass must assign before any read, because lateinit
 * otherwise throws. Its init block gives every tile wrap-content width, full parent height and a
 * shared tile background.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Base class for Suggested Item tile views.
 */
abstract class BaseTileView

@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var suggestedSection: Section? = null
    var tileItem: FeedItem? = null
    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView

    init {
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        background = AppCompatResources.getDrawable(context, R.drawable.round_corner_tile_background)
        // Clips children to the background drawable's outline, so media drawn to the edges follows
        // the tile's shape.
        clipToOutline = true
    }
}
