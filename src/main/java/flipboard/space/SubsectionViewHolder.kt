/*
 * Shows one section link title and paints it as selected or unselected. bind sets the colour and
 * underline from the adapter's state. A click paints the row selected at once, then passes its
 * layout position to the adapter, which records it and repaints only the previously selected row.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R

internal class SubsectionViewHolder(
    parent: ViewGroup,
    private val showUnderline: Boolean,
    onPositionSelected: (Int) -> Unit
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_space_subsections_bar_title, parent, false)) {
    /**
     * Both colours are resolved from the theme once per holder, not on each bind.
     */
    private val selectedColor = ViewUtils.getThemeColor(itemView.context, R.attr.textPrimary)
    private val unselectedColor = ViewUtils.getThemeColor(itemView.context, R.attr.textTertiary)

    private val titleView: TextView = itemView.findViewById(R.id.topic_space_subsections_bar_title_text)
    private val underlineView: View = itemView.findViewById(R.id.topic_space_subsections_bar_title_underline)

    // The click listener is set once here instead of on every bind.
    init {
        titleView.setOnClickListener {
            // Painting comes before the callback because the adapter never rebinds the clicked row
            // itself.
            updateSelectionState(isSelected = true)
            onPositionSelected(layoutPosition)
        }
    }

    private fun updateSelectionState(isSelected: Boolean) {
        titleView.setTextColor(if (isSelected) selectedColor else unselectedColor)
        // The underline appears only when underlines are enabled for this holder and the row is
        // selected. INVISIBLE keeps the underline's space in the layout while it is hidden.
        underlineView.visibility = if (showUnderline && isSelected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, isSelected: Boolean) {
        updateSelectionState(isSelected)
        titleView.text = subsection.title
    }
}
