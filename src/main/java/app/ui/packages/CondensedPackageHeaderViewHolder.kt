/*
 * Fills a condensed package header with its title, a description whose section references become
 * tappable, an optional round avatar, the author's name with a verified checkmark and a follow
 * button for the author. bind stores the item, and the author click handler reads it later, so
 * author clicks depend on bind having run. Taps on the author and on links in the description both
 * go to the action handler, which opens a subsection.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import ads2.ActionHandler
import ads2.linkifySections
import app.prefs.getColorFromRes
import app.prefs.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CondensedPackageHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)) {

    private lateinit var packageHeader: CondensedPackageHeaderItem
    private val title: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val description: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val author: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)

    init {
        authorContainer.setOnClickListener { onAuthorClicked(it) }
    }

    private fun onAuthorClicked(view: View) {
        // When the header has no section link the tap does nothing; otherwise the link opens with
        // package_author as its origin.
        packageHeader.sectionLink?.let { link ->
            actionHandler.openSubsection(link, "package_author")
        }
    }

    private fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
        actionHandler.openSubsection(sectionLink)
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        packageHeader = packageItem as CondensedPackageHeaderItem
        title.text = packageHeader.title
        // Section references in the subtitle are colored brand red, and tapping one calls
        // onSectionLinkClicked.
        description.setTextOrHide(packageHeader.subtitle?.let { subtitle ->
            subtitle.linkifySections(null, itemView.context.getColorFromRes(R.color.brand_red)) { link ->
                onSectionLinkClicked(link)
            }
        })

        // also returns the image, so the elvis branch runs only when there is no image; the avatar
        // is then hidden instead of loaded as a circle with the default placeholder.
        packageHeader.image?.also {
            avatar.setVisibility(View.VISIBLE)
            ImageLoader.create(itemView.context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(it)
                .into(avatar)
        } ?: avatar.setVisibility(View.GONE)

        // A drawable id of 0 sets no end drawable, so an unverified author shows no checkmark.
        val verifiedIcon = if (packageHeader.hasVerifiedAuthor) R.drawable.ic_verified_checkmark else 0
        author.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        author.text = packageHeader.sectionLink?.title

        val authorSection = packageHeader.sectionLink?.let { author ->
            FlipboardManager.instance.user.findSection(author)
        }

        // The follow button appears only if the item allows it, the user's section lookup finds a
        // section for the author link, and the user does not own that section; the current
        // section's id is passed as the feed id.
        if (packageHeader.showAuthorFollowButton && authorSection != null &&
            !authorSection.isOwned) {
            followButton.setVisibility(View.VISIBLE)
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.sectionId)
        } else {
            followButton.setVisibility(View.GONE)
        }
    }
}
