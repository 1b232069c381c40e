package app.ui.packages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.SectionItem
import app.prefs.ViewUtils
import ads2.ActionHandler
import ads2.TextLinkifier
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import text.StringFormatter

/**
 * Binds a FranchiseGatewayItem as one gateway tile. Only a SectionItem gateway is drawn, and its
 * feedType decides which labels, avatar and byline are shown.
 */
class SingleGatewayViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_group_gateway_item_single, parent, false)
) {
    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_single_gateway_item_tile_image)
    private val typeIndicator: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val headerLabel: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_header)
    private val typeLabel: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleLabel: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_title)
    private val descriptionLabel: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_description)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_franchise_single_gateway_item_author_detail_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)

    /**
     * A null image hides the avatar instead of leaving an empty slot. A non-null one loads without
     * a border.
     */
    private fun bindAvatar(avatarImage: ValidImage?, context: Context) {
        if (avatarImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.create(context).noBorder().validImage(avatarImage).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * Topic and profile tiles are square (1:1), and every other known type is 4:5. A null type
     * returns before touching the layout params, so a recycled tile keeps the ratio it had before.
     */
    private fun applyTileAspectRatio(feedType: String?) {
        val targetRatio = when (feedType) {
            null -> return
            "topic", "profile" -> "1:1"
            else -> "4:5"
        }
        // The tile must sit directly in a ConstraintLayout, or this cast throws
        // ClassCastException.
        val layoutParams = tileImage.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = targetRatio
    }

    /**
     * The adapter must pass a FranchiseGatewayItem here, or the cast throws.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        bind(packageItem as FranchiseGatewayItem)
    }

    private fun bind(item: FranchiseGatewayItem) {
        val defaultItem = item.gatewayItem
        // Any other gateway item type binds nothing, so a recycled holder keeps the previous
        // item's content.
        if (defaultItem is SectionItem) {
            val context = itemView.context
            ImageLoader.create(context).validImage(defaultItem.image).into(tileImage)
            // The listener is replaced on every bind so that it captures the item currently bound.
            tileImage.setOnClickListener {
                actionHandler.openItem(defaultItem, itemView, "layout")
            }
            ViewUtils.setTextOrGone(headerLabel, item.headerText)
            // legacyItem must be a FeedItem, or this cast throws.
            val description = (defaultItem.legacyItem as FeedItem).description
            val authorImage = defaultItem.authorImage
            val feedType = defaultItem.feedType
            applyTileAspectRatio(feedType)
            when (feedType) {
                "profile" -> {
                    typeIndicator.visibility = View.GONE
                    descriptionLabel.visibility = View.GONE
                    ViewUtils.setTextOrGone(titleLabel, defaultItem.title)
                    ViewUtils.setTextOrGone(typeLabel, context.getText(R.string.section_gateway_type_profile))
                    bindAvatar(authorImage, context)
                    authorContainer.visibility = View.VISIBLE
                    // Profiles show the feed item's description in the byline slot, with the
                    // description label hidden.
                    ViewUtils.setTextOrGone(authorByline, (defaultItem.legacyItem as FeedItem).description)
                }
                "magazine" -> {
                    typeIndicator.visibility = View.VISIBLE
                    ViewUtils.setTextOrGone(titleLabel, defaultItem.title)
                    ViewUtils.setTextOrGone(typeLabel, context.getString(R.string.section_gateway_type_magazine))
                    ViewUtils.setTextOrGone(descriptionLabel, description)
                    bindAvatar(authorImage, context)
                    // Without an author name, the whole author container is hidden, avatar
                    // included, even if bindAvatar made it visible.
                    if (defaultItem.authorDisplayName != null) {
                        authorContainer.visibility = View.VISIBLE
                        ViewUtils.setTextOrGone(
                            authorByline,
                            StringFormatter.format(
                                itemView.context.getString(R.string.toc_magazine_byline),
                                defaultItem.authorDisplayName
                            )
                        )
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "bundle" -> {
                    typeIndicator.visibility = View.VISIBLE
                    ViewUtils.setTextOrGone(titleLabel, defaultItem.title)
                    ViewUtils.setTextOrGone(typeLabel, context.getText(R.string.profile_metric_packages_singular))
                    ViewUtils.setTextOrGone(descriptionLabel, description)
                    bindAvatar(authorImage, context)
                    if (defaultItem.authorDisplayName != null) {
                        authorContainer.visibility = View.VISIBLE
                        ViewUtils.setTextOrGone(
                            authorByline,
                            StringFormatter.format(
                                itemView.context.getString(R.string.toc_magazine_byline),
                                defaultItem.authorDisplayName
                            )
                        )
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "topic" -> {
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    descriptionLabel.visibility = View.GONE
                    // Only topic titles are linkified. The other types set the title as plain
                    // text.
                    titleLabel.text = TextLinkifier.linkify(defaultItem.title)
                    ViewUtils.setTextOrGone(typeLabel, context.getString(R.string.section_gateway_type_topic))
                }
                // Without a feed type the remaining views are left untouched.
                null -> Unit
                else -> {
                    // Unrecognised types show just the title and description.
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    typeLabel.visibility = View.GONE
                    ViewUtils.setTextOrGone(titleLabel, defaultItem.title)
                    ViewUtils.setTextOrGone(descriptionLabel, description)
                }
            }
        }
    }
}
