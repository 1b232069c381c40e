/*
 * Shows a growing list of commentary authors in a RecyclerView, one row per entry with name,
 * description, avatar and a follow button. Callers append pages with addContributors, and binding
 * the last row fires the optional bottom-reached callback so the owner can fetch the next page.
 * The tab string only picks the avatar border color.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindHolderView
import flipboard.gui.lazyHolderDimenPixelSizeFinder
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section
import app.prefs.ViewUtils

/**
 * Only the exact value "experts" switches the avatar border to the brand red; any other tab string
 * gives white.
 */
class ContributorAdapter(private val context: Context, private val tabString: String, private val parentSection: Section) : RecyclerView.Adapter<ContributorAdapter.ContributorViewHolder>() {
    /**
     * Replaced on each append rather than changed in place, so the list only grows; nothing here
     * removes or de-duplicates entries.
     */
    private var contributors: List<Commentary> = emptyList()
    private var onBottomReached: (() -> Unit)? = null

    /**
     * Each holder inflates its own row from the parent's context; parentSection only supplies the
     * feed id handed to the follow button.
     */
    class ContributorViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item, parent, false)) {
        private val titleTextView: TextView by bindHolderView(R.id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindHolderView(R.id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindHolderView(R.id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindHolderView(R.id.community_group_contributor_item_follow_button)
        /**
         * The same size is used to pick the best-fit image URL and to load the avatar, so the
         * image is requested for the square it fills.
         */
        private val avatarSize: Int by lazyHolderDimenPixelSizeFinder(R.dimen.recommended_user_avatar_size)
        private val borderThickness: Int by lazyHolderDimenPixelSizeFinder(R.dimen.facepile_border_thickness)

        fun bind(contributor: Commentary, avatarBorderColor: Int) {
            titleTextView.setText(contributor.authorDisplayName)
            subtitleTextView.setText(contributor.authorDescription)
            val authorImage = contributor.authorImage
            // Stays null when the author has no image, and loadAvatar is then called with a null
            // URL.
            var authorImageUrl: String? = null
            if (authorImage != null) {
                authorImageUrl = authorImage.getBestFitUrl(avatarSize, avatarSize)
            }
            AttributionTextFormatter.loadAvatar(itemView.context, null, authorImageUrl, avatarImageView.orCreateImageView, avatarSize, borderThickness, avatarBorderColor)
            // Rows are recycled, so both branches reset the follow button visibility and the click
            // listener; without the else branch a row with no author link would keep the previous
            // author's button and tap target.
            val sectionLink = contributor.findAuthorSectionLink()
            if (sectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                val section = Section(sectionLink)
                followButton.setSection(section)
                followButton.setFeedId(parentSection.feedId)
                // Tapping the row opens the author's section with the same "group_member_list"
                // origin the follow button reports.
                itemView.setOnClickListener { contributorListLoader(section) }
            } else {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }

        private fun contributorListLoader(section: Section) {
            SectionLauncher.fromSection(section).startActivity(itemView.context, "group_member_list")
        }
    }

    fun addContributors(contributorList: List<Commentary>) {
        // Concatenation builds a new list, and notifyDataSetChanged rebinds every visible row, not
        // only the appended ones.
        contributors = contributors + contributorList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        val colorRes = if (tabString == "experts") R.color.brand_red else R.color.white
        holder.bind(contributors[position], ViewUtils.getColor(context, colorRes))
        // Fires each time the last row is bound, including rebinds after an append, so the
        // listener must tolerate repeat calls; with 50 items, binding position 49 triggers it.
        if (position == contributors.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        val contributor = ContributorViewHolder(parent, parentSection)
        return contributor
    }

    /**
     * Passing null turns off the bottom-reached callback.
     */
    fun setOnBottomReached(listener: (() -> Unit)?) {
        onBottomReached = listener
    }

    override fun getItemCount(): Int {
        return contributors.size
    }
}
