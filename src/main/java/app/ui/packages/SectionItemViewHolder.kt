package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import app.feed.SectionItem
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionItemViewHolder(
    section: Section,
    parent: ViewGroup,
    actionHandler: ActionHandler
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)
) {
    /**
     * Set in bind. The click listener reads it at click time, so a click before the first bind
     * throws.
     */
    private lateinit var sectionItem: SectionPackageItem
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_section_attribution_container)
    private val sectionImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val sectionTitle: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val sectionAvatar: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val sectionAuthor: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val feedItemBinder: LinkBinder = LinkBinder(section, attributionContainer, actionHandler, false)
    private val attributionBinder: FeedItemActionBar = FeedItemActionBar(itemView, actionHandler, true, false)

    init {
        // This reads sectionItem when clicked, so it always opens the most recently bound item.
        itemView.setOnClickListener { actionHandler.openItem(sectionItem.item, itemView, "layout") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The adapter must pass a SectionPackageItem, or the cast throws.
        val sectionPackageItem = packageItem as SectionPackageItem
        sectionItem = sectionPackageItem

        attributionBinder.bindPackageItem(sectionItem)

        // The item must be a SectionItem whose legacyItem is a FeedItem, or these casts throw.
        val feedItem = (sectionItem.item as SectionItem).legacyItem as FeedItem
        // Attribution icons appear only for pinned items whose service is not "activity".
        val showAttributionIcons = sectionItem.isPinned && (sectionItem.item as SectionItem).service != "activity"
        feedItemBinder.bind(feedItem, showAttributionIcons)

        val context = itemView.context
        ImageLoader.create(context).validImage(sectionItem.image).into(sectionImage)
        sectionTitle.text = sectionItem.text

        val imageUrl = sectionItem.thumbnail
        // A null thumbnail hides the avatar. Otherwise the default avatar shows as a placeholder
        // while the image loads.
        when {
            imageUrl != null -> {
                sectionAvatar.visibility = View.VISIBLE
                ImageLoader.create(context)
                    .noBorder()
                    .placeholderRes(R.drawable.avatar_default)
                    .validImage(imageUrl)
                    .into(sectionAvatar)
            }
            else -> sectionAvatar.visibility = View.GONE
        }

        ViewUtils.setTextOrGone(sectionAuthor, sectionItem.label)
    }
}
