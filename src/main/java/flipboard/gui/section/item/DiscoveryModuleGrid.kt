/*
 * Shows a titled grid of four fixed tile views and binds the module's child items to them in
 * order.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.core.R
import app.ui.packages.SuggestedTileBinder
import app.prefs.ViewUtils

class DiscoveryModuleGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseSectionItemView(context, attrs, defStyleAttr) {

    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.discovery_module_grid, this)
    private val titleView: TextView = rootView.findViewById(R.id.discovery_module_grid_title)
    private val tileViews: List<BaseTileView> = listOf<BaseTileView>(
        rootView.findViewById(R.id.discovery_module_grid_tile_one),
        rootView.findViewById(R.id.discovery_module_grid_tile_two),
        rootView.findViewById(R.id.discovery_module_grid_tile_three),
        rootView.findViewById(R.id.discovery_module_grid_tile_four)
    )

    override fun bindContent() {
        ViewUtils.applyText(titleView, item.title)

        // zip stops at the shorter list. Six children fill all four tiles, while two children
        // leave tiles three and four untouched. Null items bind nothing.
        feedItem.items?.zip(tileViews)?.forEach { (feedItem, view) ->
            SuggestedTileBinder(view, section, "discovery_module_grid").bind(feedItem)
        }
    }
}
