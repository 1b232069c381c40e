/*
 * Renders one carousel tile for a topic, magazine, profile or bundle: the image, type label,
 * title, author avatar and byline, a metric line, and either a follow button or a view button.
 * Both public entry points, bind for section items and bindFeedItem for plain feed items, pass
 * their data to bindItem, which sets size, click handlers and visibility. While an item is bound,
 * the holder watches that item's commentary and redraws the follower metric when it changes. The
 * observer is moved to the new item on each rebind, and it is added or removed as the view
 * attaches to or detaches from the window.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ads2.ActionHandler
import ads2.TextLinkifier
import app.feed.ValidItem
import app.feed.SectionItem
import app.prefs.ViewUtils
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import text.StringFormatter
import java.util.Locale

/**
 * When isFlipMode is true, vertical tiles keep the width and image ratio from their layout instead
 * of being resized in applyDimensions.
 */
class PackageFranchiseCarouselViewHolder(
        itemView: View,
        private var section: Section,
        private val isFlipMode: Boolean
) : RecyclerView.ViewHolder(itemView) {
    companion object Factory {
        /**
         * The flipmag flag picks the full layout and is also passed on as isFlipMode. A tile
         * inflated this way therefore skips the vertical resize.
         */
        fun createViewHolder(
                section: Section,
                parent: ViewGroup,
                inFlipmagLayout: Boolean = false
        ): PackageFranchiseCarouselViewHolder {
            return PackageFranchiseCarouselViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(
                                    if (inFlipmagLayout) {
                                        R.layout.package_franchise_carousel_gateway_item_view_full
                                    } else {
                                        R.layout.package_franchise_carousel_gateway_item_view
                                    },
                                    parent,
                                    false
                            ),
                    section,
                    inFlipmagLayout
            )
        }
    }

    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_tile_image)
    private val typeIndicator: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeLabel: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_title)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)
    private val metricView: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_metric_text)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_franchise_carousel_item_follow_button)
    private val viewButton: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_view_button)
    /**
     * Holds the item that is currently bound. Observer calls check isInitialized first, because
     * attach or detach events can happen before the first bind.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Stored so that bindProfileMetrics, which the commentary observer can call well after
     * bindItem returns, can still tell which tile type is shown.
     */
    private var feedType: String? = null

    /**
     * Refreshes only the metric line, using the item that raised the change.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            bindProfileMetrics(item)
        }
    }

    init {
        // Observing only while attached means commentary changes do not redraw a tile that is off
        // the window. Reattaching subscribes again to the same bound item.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Add listener when attached to window
                if (::feedItem.isInitialized) {
                    feedItem.addObserver(commentaryObserver)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (::feedItem.isInitialized) {
                    feedItem.removeObserver(commentaryObserver)
                }
            }

        })
    }

    private fun bindItem(itemRow: FeedItem, section: Section, title: String, suggestedSection: Section?, feedType: String?, onViewButtonAction: (() -> Unit)? = null, itemCount: String?, sectionImage: Image? = null, item2Image: ValidImage? = null, isHorizontal: Boolean, from: String, onImageAction: () -> Unit) {
        // Remove previous listener
        if (::feedItem.isInitialized) {
            feedItem.removeObserver(commentaryObserver)
        }
        feedItem = itemRow
        // Add new listener
        feedItem.addObserver(commentaryObserver)
        // Set before bindProfileMetrics runs below, because that method reads this field and not
        // the parameter.
        this.feedType = feedType
        applyDimensions(isHorizontal)
        tileImage.setOnClickListener {
            onImageAction.invoke()
        }
        // The listener is cleared when there is no action, so a recycled view cannot fire the
        // previous item's handler.
        if (onViewButtonAction != null) {
            viewButton.setOnClickListener {
                onViewButtonAction.invoke()
            }
        } else {
            viewButton.setOnClickListener(null)
        }
        // This is a first pass on the metric line. For types other than bundle, bindProfileMetrics
        // may replace it with a follower count. For example, a bundle keeps "12 articles", and a
        // topic with a null itemCount starts hidden.
        ViewUtils.setTextOrGone(metricView, itemCount)
        // item2Image takes priority over sectionImage.
        if (item2Image != null) {
            ImageLoader.create(itemView.context).load(item2Image).into(tileImage)
        } else if (sectionImage != null) {
            ImageLoader.create(itemView.context).load(sectionImage).into(tileImage)
        }
        // Runs only for a non-null feedType. Unknown types map to null text, which hides the
        // label.
        feedType?.let {
            val typeText = when (it) {
                "bundle" -> itemView.context.getText(R.string.profile_metric_packages_singular)
                "topic" -> itemView.context.getText(R.string.section_gateway_type_topic)
                "magazine" -> itemView.context.getText(R.string.section_gateway_type_magazine)
                "profile" -> itemView.context.getText(R.string.section_gateway_type_profile)
                else -> null
            }
            ViewUtils.setTextOrGone(typeLabel, typeText)
            // The type indicator is shown only for magazine and bundle tiles.
            typeIndicator.visibility = when (feedType) {
                "magazine", "bundle" -> View.VISIBLE
                else -> View.GONE
            }

        }
        // Only topic titles are passed through the linkifier. All other types use the plain title.
        ViewUtils.setTextOrGone(titleView, if (feedType == "topic") TextLinkifier.linkify(title) else title)
        bindProfileMetrics(itemRow)
        itemRow.authorImage?.let {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.create(itemView.context).circle().load(it).into(authorAvatar)
        } ?: run {
            authorAvatar.visibility = View.GONE
        }
        val itemRowAuthorDescription = itemRow.description
        // The byline is built only when there is an author display name. Profiles show the item
        // description instead.
        val bylineText = itemRow.authorDisplayName?.let {
            val template = itemView.context.getString(R.string.toc_magazine_byline)
            StringFormatter.format(template, it)
        }
        ViewUtils.setTextOrGone(authorByline, if (feedType != "profile") bylineText else itemRowAuthorDescription)

        // Bundles always show the view button and hide follow. Other types hide the view button
        // and show follow only when a suggested section was found.
        if (feedType == "bundle") {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        } else {
            viewButton.visibility = View.GONE
            suggestedSection?.apply {
                val followButtonToShow = followButton
                followButtonToShow.visibility = View.VISIBLE
                followButtonToShow.from = from
                // Inside apply, section still refers to the bindItem parameter, because the local
                // shadows the receiver. So the feed id comes from the holder's section, while
                // setSection receives the suggested section.
                followButtonToShow.setFeedId(section.remoteId)
                followButtonToShow.setSection(this)
                followButtonToShow.setCentered(true)
            } ?: run {
                followButton.visibility = View.GONE
            }
        }
    }

    /**
     * Horizontal tiles get the square width and a 1:1 image. Vertical tiles get the rect width and
     * a 4:5 image, but only outside flip mode. In flip mode the layout params stay unchanged.
     */
    private fun applyDimensions(isHorizontal: Boolean) {
        if (isHorizontal) {
            itemView.layoutParams.width =
                    itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_square_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                    "1:1"
        } else {
            if (!isFlipMode) {
                itemView.layoutParams.width =
                        itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_rect_width)
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                        "4:5"
            }
        }
    }

    /**
     * Acts only for a non-null type other than bundle that has profile metrics. Otherwise the
     * metric line set by bindItem is left as it is.
     */
    private fun bindProfileMetrics(itemRow: FeedItem) {
        val profileMetrics = itemRow.commentary.profileMetrics
        if (feedType != null && feedType != "bundle" && profileMetrics != null) {
            // Uses the first metric whose type is "follower". If there is none, the string is null
            // and the metric line is hidden.
            val followerMetric = profileMetrics?.firstOrNull { it.type == "follower" }
            val metricsString = followerMetric?.let {
                AttributionTextFormatter.formatMetric(itemView.context, it)
            }
            ViewUtils.setTextOrGone(metricView, metricsString)
        }
    }

    /**
     * Only SectionItem is bound. Any other item leaves the view as it was.
     */
    fun bind(item: ValidItem<FeedItem>, actionHandler: ActionHandler, isHorizontal: Boolean, navFrom: String) {
        when (item) {
            is SectionItem<*> -> {
                // Resolves a Section from the item's remote id, type, title, service and image
                // URL. This becomes the suggested section behind the follow button.
                val suggestedSection: Section = FlipboardManager.instance.user
                        .getSectionById(item.sectionLink.remoteId,
                                item.feedType,
                                item.title,
                                item.service,
                                item.image?.url, false)
                // Only bundles get an item count. For example, a count of 12 and the "articles"
                // string give "12 articles", lowercased in the default locale.
                val itemCount = if (item.feedType == "bundle") {
                    item.legacyItem.section?.let {
                        val items = itemView.context.getString(R.string.articles).lowercase(Locale.getDefault())
                        StringFormatter.format("%s %s", it.itemCount, items)
                    }
                } else {
                    null
                }

                // The view button opens the item's subsection. A tap on the image opens the item
                // with navFrom as its source.
                bindItem(item.legacyItem,
                        section,
                        item.title,
                        suggestedSection,
                        item.feedType,
                        {
                            actionHandler.openSubsection(item.sectionLink)
                        },
                        itemCount,
                        item2Image = item.image,
                        isHorizontal = isHorizontal,
                        from = navFrom,
                        onImageAction = {
                            actionHandler.openItem(item, itemView, navFrom)
                        }
                )
            }

            else -> null
        }
    }

    /**
     * Binds only when the item's section has a remote id and the lookup returns a section.
     * Otherwise the view is left untouched. No view action is passed, so the view button listener
     * is cleared, and the follow source is "pagebox".
     */
    fun bindFeedItem(item: FeedItem, feedType: String?, isHorizontal: Boolean) {
        item.section?.remoteid?.let {
            FlipboardManager.instance.user.getSectionById(it, item.feedType, item.title, item.service, item.imageUrl, false)?.apply {
                bindItem(
                        item,
                        section,
                        item.title ?: "",
                        this,
                        feedType,
                        itemCount = null,
                        sectionImage = item.section.image,
                        isHorizontal = isHorizontal,
                        from = "pagebox",
                        onImageAction = {
                            val sectionLaunchRoute = SectionLauncher.fromSection(this)
                            sectionLaunchRoute.startActivity(itemView.context, "pagebox")
                        }
                )
            }
        }
    }
}
