/*
 * Inflates the static divider layout; binding has nothing to fill.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.service.Section

/**
 * The layout is inflated with attachToRoot false because RecyclerView attaches item views itself.
 */
class DividerViewHolder(parent: ViewGroup) : PackageViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.package_divider, parent, false)
) {
    override fun bind(packageItem: BasePackageItem, section: Section) {
        // no-op
    }
}
