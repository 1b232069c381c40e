/*
 * Inflates one row layout under the given parent without attaching it, and keeps direct references
 * to its image, title and subtitle views so callers can fill the row without repeated lookups.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView

class JsonExplorerItemViewHolder constructor(parent: ViewGroup) {
    val row: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.json_explorer_item_row, parent, false)
    val imageView: FLMediaView = row.findViewById(R.id.json_explorer_item_row_image)
    val titleView: TextView = row.findViewById(R.id.json_explorer_item_row_title)
    val subtitleView: TextView = row.findViewById(R.id.json_explorer_item_row_subtitle)
}
