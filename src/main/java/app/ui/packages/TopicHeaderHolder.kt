package app.ui.packages

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads2.ActionHandler
import app.topicheader.TopicHeaderView
import flipboard.service.Section
import flipboard.space.TopicSpaceController

/**
 * The header of a topic feed: the topic's hashtag, follower count, follow and personalize
 * buttons, and the bar of its subsections. The bar keeps its scroll state in
 * [subsectionsBarState] across rebinds.
 */
class TopicHeaderHolder(
    parent: ViewGroup,
    private val subsectionsBarState: TopicSpaceController.ParcelHolder?,
    private val actionHandler: ActionHandler,
) : PackageViewHolder(
    TopicHeaderView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val topicItem = packageItem as TopicSubsectionsItem
        (itemView as TopicHeaderView).bind(
            section,
            topicItem.parentSection,
            "layout",
            topicItem.subsections,
            subsectionsBarState,
        ) { link -> actionHandler.openSubsection(link) }
    }
}
