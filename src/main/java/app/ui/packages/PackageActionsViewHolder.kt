package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.service.Section

class PackageActionsViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageViewHolder(
    itemView = LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)
) {
    private val footerTitle: TextView = itemView.findViewById(R.id.package_actions_footer_title)
    private val footerDescription: TextView = itemView.findViewById(R.id.package_actions_footer_description)
    private val largeShareButton: IconButton = itemView.findViewById(R.id.package_actions_large_share_button)
    private val smallShareButton: IconButton = itemView.findViewById(R.id.package_actions_small_share_button)

    /**
     * These listeners don't depend on the bound item, so they are set once here. Both buttons
     * report the same "layout_end_of_feed" source.
     */
    init {
        smallShareButton.setOnClickListener {
            actionHandler.openSectionShare("layout_end_of_feed")
        }
        largeShareButton.setOnClickListener {
            actionHandler.openSectionShare("layout_end_of_feed")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context

        // Editions get the small share button and the edition subheading. Everything else shows
        // only the large share button, with title and description hidden.
        if (packageItem is FeedActionsItem && packageItem.isEdition) {
            footerTitle.visibility = View.GONE
            footerDescription.text = context.getString(R.string.edition_footer_sub_heading)
            footerDescription.visibility = View.VISIBLE
            largeShareButton.visibility = View.GONE
            smallShareButton.visibility = View.VISIBLE
        } else {
            largeShareButton.visibility = View.VISIBLE
            smallShareButton.visibility = View.GONE
            footerTitle.visibility = View.GONE
            footerDescription.visibility = View.GONE
        }
    }
}
