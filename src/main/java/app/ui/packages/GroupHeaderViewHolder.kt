/*
 * Holds a package group header, inflated from package_group_header. bind shows the title and the
 * optional subtitle. The opt-out control is visible only when there is a title and the franchise
 * item has an opt-out link. A tap on it passes the franchise item to the ActionHandler.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ads2.ActionHandler

import app.prefs.ViewUtils

import flipboard.core.R
import flipboard.service.Section

class GroupHeaderViewHolder(parent: ViewGroup, actionHandler: ActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    private val actionHandler: ActionHandler = actionHandler
    private val titleView: TextView = itemView.findViewById(R.id.package_group_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_group_header_subtitle)
    private val optOutView: View = itemView.findViewById(R.id.package_group_header_opt_out)
    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        optOutView.setOnClickListener { onOptOutClicked(it) }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Any other item type throws ClassCastException here.
        packageItem as GroupHeaderItem
        this.groupHeaderItem = packageItem
        titleView.text = packageItem.title
        ViewUtils.setTextOrHide(subtitleView, packageItem.description)
        val optOutVisible = if (packageItem.title != null && packageItem.franchiseItem.legacyItem.optOutSectionLink != null) View.VISIBLE else View.GONE
        optOutView.visibility = optOutVisible
    }

    /**
     * This depends on bind having run first, because groupHeaderItem is lateinit.
     */
    private fun onOptOutClicked(view: View) = actionHandler.optOutSection(groupHeaderItem.franchiseItem)
}
