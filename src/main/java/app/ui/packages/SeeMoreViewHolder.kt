/*
 * Shows a fixed "see more" row whose layout text is formatted by TextLinkifier once, at
 * construction. bind only records the franchise item, and tapping the row opens that item's
 * section link if there is one.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import ads2.TextLinkifier
import app.feed.GroupItem
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_see_more, parent, false)) {
    private val seeMoreText: TextView
    /**
     * Set by bind; a tap before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var franchiseItem: GroupItem<FeedItem>

    init {
        seeMoreText = itemView.findViewById(R.id.package_see_more_text)
        itemView.setOnClickListener {
            franchiseItem.sectionLink?.let(actionHandler::openSubsection)
        }
        val originalText = seeMoreText.text
        seeMoreText.text = TextLinkifier.formatText(originalText)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any row that is not a FranchiseSeeMoreRow.
        franchiseItem = (packageItem as FranchiseSeeMoreRow).franchiseItem
    }
}
