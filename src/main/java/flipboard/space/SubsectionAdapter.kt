/*
 * Feeds a list of section links to a RecyclerView and tracks which row is selected.
 * updateSubsections replaces the list, the selected index and the selection callback together,
 * then redraws every row. A click reaches onPositionSelected through the view holder, which
 * repaints the old row and reports the chosen link. The underline flag travels as the view type,
 * so holders built for one setting are not reused for the other.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink

internal class SubsectionAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {
    internal val subsections = mutableListOf<ValidSectionLink>()
    private var showUnderline = true

    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null

    /**
     * -1 means no row is selected, so there is no old row to repaint.
     */
    private var selectedPosition = -1

    private fun onPositionSelected(position: Int) {
        val oldSelectedPosition = selectedPosition
        // Clicking the row that is already selected does nothing, so the callback does not fire
        // twice for it.
        if (oldSelectedPosition == position) return
        selectedPosition = position
        // Only the old row is rebound, because the clicked row already painted itself selected in
        // the holder's click listener. For example, moving from 2 to 5 rebinds row 2 as
        // unselected.
        if (oldSelectedPosition != -1) notifyItemChanged(oldSelectedPosition)
        onSubsectionSelected?.invoke(subsections[position])
    }

    override fun getItemCount() = subsections.size

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) =
        holder.bind(subsections[position], position == selectedPosition)

    /**
     * 1 means underlined and 0 means plain; onCreateViewHolder reads the value back.
     */
    override fun getItemViewType(position: Int) = if (showUnderline) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SubsectionViewHolder(parent, viewType == 1, ::onPositionSelected)

    @SuppressLint("NotifyDataSetChanged")
    fun setShowUnderline(value: Boolean) {
        showUnderline = value
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        selectedPosition: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        // The index is stored with no range check, and -1 leaves no row selected.
        this.selectedPosition = selectedPosition

        subsections.clear()
        subsections.addAll(newSubsectionsList)

        notifyDataSetChanged()
    }
}
