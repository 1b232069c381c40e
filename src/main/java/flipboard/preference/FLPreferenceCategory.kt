package flipboard.preference

import android.content.Context
import android.view.View
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A category whose header row folds away when it is collapsible and has no title, so its rows
 * follow the previous category directly.
 */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {

    var isCollapsible: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val collapsed = isCollapsible && title.isNullOrEmpty()
        holder.itemView.visibility = if (collapsed) View.GONE else View.VISIBLE
        holder.itemView.layoutParams?.let {
            it.height = if (collapsed) 0 else android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.layoutParams = it
        }
    }
}
