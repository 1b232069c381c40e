package home.rows

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows one [HomeRow] of the TV home screen.
 */
abstract class HomeRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: HomeRow)
}
