package notifications

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity

class NotificationsPagerAdapter(
        private val flipboardActivity: FlipboardActivity) : RecyclerView.Adapter<NotificationsPageHolder>() {

    override fun onBindViewHolder(holder: NotificationsPageHolder, position: Int) {
        // Holders are never recycled, so each page keeps the holder it was bound with.
        holder.setIsRecyclable(false)
        // The position indexes values() directly; getItemCount returns the same size, so it stays
        // in range.
        holder.bind(NotificationTab.values()[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsPageHolder {
        return NotificationsPageHolder(flipboardActivity, parent)
    }

    override fun getItemCount(): Int {
        return NotificationTab.values().size
    }
}
