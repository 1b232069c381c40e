/*
 * Holds a sponsor header, inflated from package_sponsor_header, showing the sponsor name and an
 * icon when one is present. An absent icon hides the image view.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_sponsor_header, parent, false)) {
    private val iconView = itemView.findViewById<FLMediaView>(R.id.package_sponsor_header_icon)
    private val nameView = itemView.findViewById<TextView>(R.id.package_sponsor_header_name)

    override fun bind(packageItem: BasePackageItem, section: Section) {
        packageItem as SponsorHeaderItem
        // Cleared first, so an image from an earlier bind does not remain while the new request
        // loads, or when there is no icon.
        iconView.clear()
        packageItem.icon?.also { image ->
            iconView.visibility = View.VISIBLE
            ImageLoader.create(itemView.context).newRequest().load(image).into(iconView)
        } ?: run { iconView.visibility = View.GONE }

        nameView.text = packageItem.name
    }
}
