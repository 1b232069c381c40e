/*
 * RecyclerView holder that wraps one tile view and creates a SuggestedTileBinder for it, always
 * tagged with the same carousel label.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section
import app.ui.packages.SuggestedTileBinder

/**
 * ViewHolder which contains [SuggestedTileBinder]
 */
class CarouselViewHolder(tile: BaseTileView, parentSection: Section?) :
    RecyclerView.ViewHolder(tile) {
    val binder = SuggestedTileBinder(tile, parentSection, "discovery_module_carousel")
}
