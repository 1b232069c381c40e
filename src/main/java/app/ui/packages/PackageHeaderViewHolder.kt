/*
 * Binds a package header row: a cover image with optional attribution, title, author avatar and
 * attribution with a verified mark, an optional follow button, a linkified subtitle and two corner
 * brackets. The constructor inflates the layout and looks up the views once, and each bind stores
 * the header item and rewrites the views from it and the given section. The author row click is
 * wired once in init and reads the header stored by the latest bind. Both that click and the
 * subtitle links go through the action handler.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import ads2.getAttributionText
import ads2.linkifySectionLinks
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class PackageHeaderViewHolder constructor(parent: ViewGroup, private val actionHandler: ActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)), ActivePageRecyclerViewWrapper.FloatingViewHolder {

    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val attribution: TextView = itemView.findViewById(R.id.package_header_image_attribution)
    private val title: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestamp: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val topLeftBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val bottomRightBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Set on each bind. The author click listener reads it, so a click before the first bind would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: FeedHeaderPackageItem

    init {
        authorContainer.setOnClickListener {
            // Does nothing when the header has no section link.
            packageHeader.sectionLink?.let { sectionLink ->
                actionHandler.openSubsection(sectionLink, "package_author")
            }
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Throws ClassCastException if any other item type is passed to this holder.
        packageHeader = packageItem as FeedHeaderPackageItem
        val context = itemView.context

        // Header image and attribution
        val image = packageHeader.image
        if (image == null) {
            imageContainer.visibility = View.GONE
            attribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.create(context)
                    .validImage(image)
                    .into(this.image)
            attribution.visibility = View.VISIBLE
            // Null when the header has no image URL; otherwise the URL is formatted into the cover
            // photo attribution string.
            val attributionStr = packageHeader.imageUrl?.let {
                context.getString(R.string.section_cover_photo_attribution_format, it)
            }
            ViewUtils.setTextOrGone(attribution, attributionStr)
            val layoutParams = imageContainer.layoutParams as ViewGroup.MarginLayoutParams
            // Reads the visibility that setTextOrGone left. With the attribution shown, the image
            // sits directly above it with no margin; otherwise the container gets a spacing_16
            // bottom margin.
            layoutParams.bottomMargin = if (attribution.visibility == View.VISIBLE) 0 else context.resources.getDimensionPixelSize(
                    R.dimen.spacing_16)
            imageContainer.layoutParams = layoutParams
        }

        // Title
        title.text = packageHeader.title

        // Author
        val sectionImage = packageHeader.sectionImage
        if (sectionImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageLoader.create(context)
                    .noBorder()
                    .placeholderRes(R.drawable.avatar_default)
                    .validImage(sectionImage)
                    .into(avatar)
        }

        val coverItem = packageHeader.coverItem.legacyItem
        val isVerified = coverItem.verifiedType != null
        // The verified checkmark goes in the end slot of the author text, and passing 0 clears any
        // mark left from an earlier bind.
        author.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (isVerified)
            R.drawable.ic_verified_checkmark
        else
            0, 0)
        val authorSectionLink = coverItem.authorSectionLink
        // The author section is looked up among the current user's sections, and only when the
        // cover item has an author link.
        val authorSection = if (authorSectionLink == null) null else FlipboardManager.instance.user.findSection(authorSectionLink)
        ViewUtils.setTextOrGone(author, coverItem.getAttributionText(context, ViewUtils.getColorFromAttr(context, R.attr.textSecondaryOld), FlipboardManager.instance.mediumFont))
        // Always hidden in this header.
        timestamp.visibility = View.GONE

        // Shown only when the header asks for it, the author section was found and the user does
        // not own it. The button is then given the id of the section being shown.
        if (packageHeader.showAuthorFollowButton && authorSection != null && !authorSection.isOwned) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.sectionId)
        } else {
            followButton.visibility = View.GONE
        }

        // Subtitle
        ViewUtils.setTextOrGone(subtitle, packageHeader
                .subtitle?.let { title ->
                    title.linkifySectionLinks(null, ViewUtils.getColor(context, R.color.brand_red)) {
                        // Tapped section links in the subtitle open through the action handler,
                        // without the package_author source that the author row passes.
                        actionHandler.openSubsection(it)
                    }
                })

        val hideBrackets = packageHeader.hideBrackets
        topLeftBracket.visibility = if (hideBrackets) View.GONE else View.VISIBLE
        bottomRightBracket.visibility = if (hideBrackets) View.GONE else View.VISIBLE
    }
}
