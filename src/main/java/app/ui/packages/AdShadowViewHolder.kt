/*
 * Sizes an empty placeholder view to match a placed ad's view and reports that ad's position as
 * its count.
 */
package app.ui.packages

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Countable
import flipboard.gui.MarginAwareViewGroup
import flipboard.service.Section

class AdShadowViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context)), Countable {
    lateinit var item: AdShadowItem

    override fun bind(packageItem: BasePackageItem, section: Section) {
        item = packageItem as AdShadowItem
        val view = item.adHolder.viewFactory.getView()
        // The dimensions come from MarginAwareViewGroup for the ad's view, so the placeholder
        // takes the ad's size.
        itemView.layoutParams = ViewGroup.LayoutParams(
            MarginAwareViewGroup.getMarginWidth(view),
            MarginAwareViewGroup.getMarginHeight(view)
        )
    }

    /**
     * The item is lateinit, so count must only be called after bind.
     */
    override fun count(): Int {
        return item.adHolder.ad.position
    }
}
