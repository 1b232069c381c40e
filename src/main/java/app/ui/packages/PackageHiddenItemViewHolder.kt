/*
 * Shows a hidden package item's message on one line, and opens the muted-sources screen through
 * the action handler when its link is tapped.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import flipboard.core.R
import flipboard.service.Section

internal class PackageHiddenItemViewHolder constructor(parent: ViewGroup, private val actionHandler: ActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_hidden_item, parent, false)) {

    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
    private val manageMutedSourcesView: View = itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)

    init {
        manageMutedSourcesView.setOnClickListener { actionHandler.openMuteActivity() }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val item = packageItem as HiddenItem
        // Newlines in the string resource are replaced by spaces, so a two-line message renders as
        // a single line.
        messageView.text = itemView.context.getString(item.messageResId).replace("\n", " ")
    }
}
