package ads2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.AttributionBadgeView

/**
 * One row of an ActionSheet: icon with an optional badge, title, optional description and a check
 * mark for the selected row. The parent is used only for layout params; the sheet adds the view.
 */
class ActionRow(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.action_sheet_row, parent, false)
) {
    val view: View = itemView
    val iconView: ImageView = itemView.findViewById(R.id.action_row_icon)
    val badgeView: AttributionBadgeView = itemView.findViewById(R.id.action_row_badge)
    val titleView: TextView = itemView.findViewById(R.id.action_row_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_row_description)
    val selectedIconView: ImageView = itemView.findViewById(R.id.action_row_check)
    /** The check mark, under the name the toggling rows use. */
    val checkView: ImageView = selectedIconView
}
