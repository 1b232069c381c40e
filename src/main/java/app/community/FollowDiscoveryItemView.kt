/*
 * Shows a list row with a linkified section title, an optional follower-count subtitle and a
 * follow button pinned to the top right. onMeasure sizes the button first so that its margin width
 * is held back from the title and subtitle. onLayout stacks the texts on the left, with the
 * subtitle under the title. bind fills the texts and, only when the user's sections contain the
 * linked section, wires the follow button and a row click that opens that section.
 */
package app.community

import ads2.TextLinkifier
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.prefs.ViewUtils
import app.feed.SectionItem
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import text.StringFormatter

class FollowDiscoveryItemView(context: Context) : MarginAwareViewGroup(context) {
    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)

    /**
     * Set by bind, so whoever handles onFollow can read which item this row shows.
     */
    var item: SectionItem<FeedItem>? = null
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    /**
     * Here width and height are the inner right and bottom edges in local coordinates (r - l -
     * paddingRight and b - t - paddingBottom), not sizes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val width = r - l - paddingRight
        val paddingTop = paddingTop
        val height = b - t - paddingBottom
        // The returned title height becomes the subtitle's top offset, placing the subtitle
        // directly under the title.
        val titleHeight = MarginAwareViewGroup.layoutAtTop(titleView, paddingTop, paddingLeft, width, Gravity.LEFT)
        MarginAwareViewGroup.layoutAtTop(subtitleView, paddingTop + titleHeight, paddingLeft, width, Gravity.LEFT)
        MarginAwareViewGroup.layoutAtRight(followButton, width, paddingTop, height, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measured first because the text views need its margin width as space already used.
        measureChildWithoutUsed(
            followButton, widthMeasureSpec, heightMeasureSpec
        )
        MarginAwareViewGroup.run {
            val followButtonMarginWidth = getMarginWidth(followButton)
            measureChildWithMargins(
                titleView,
                widthMeasureSpec,
                followButtonMarginWidth,
                heightMeasureSpec,
                0
            )
            measureChildWithMargins(
                subtitleView,
                widthMeasureSpec,
                followButtonMarginWidth,
                heightMeasureSpec,
                0
            )
            // Takes the spec's size whatever its mode. For height, padding 8 + 8 with a title of
            // 40, a subtitle of 20 and a button of 48 (margins included) gives 16 + max(60, 48) =
            // 76.
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val height = paddingTop + paddingBottom +
                    max(
                        getMarginHeight(titleView) + getMarginHeight(subtitleView),
                        getMarginHeight(followButton)
                    )
            setMeasuredDimension(width, height)
        }
    }

    fun bind(sectionLinkItem: SectionItem<FeedItem>, parentSection: Section?) {
        item = sectionLinkItem
        val section = FlipboardManager.instance.user.findSection(sectionLinkItem.sectionLink)

        titleView.text =
            TextLinkifier.linkify(sectionLinkItem.title)

        // Zero or missing followers give no subtitle, 1 gives the singular string, and larger
        // counts go through formatCount into share_this_passion_format.
        val subtitle = when (val followers = sectionLinkItem.followers) {
            0, null -> null
            1 -> context.getString(R.string.follower_list_header_singular)
            else -> StringFormatter.format(
                context.getString(
                    R.string.share_this_passion_format,
                    AttributionTextFormatter.formatCount(followers)
                )
            )
        }
        ViewUtils.setOptionalText(subtitleView, subtitle)
        // When no section is found, the follow button and the click listeners are not touched.
        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            if (parentSection != null) {
                parentSection.sectionId?.let { followButton.setFeedId(it) }
            }
            followButton.setOnClickListener { notifyFollow() }
            setOnClickListener { openSectionOnClick(section) }
        }
    }

    /**
     * Passes this view so the callback can read item.
     */
    private fun notifyFollow() {
        onFollow?.invoke(this)
    }

    private fun openSectionOnClick(section: Section) {
        SectionLauncher.LauncherFactory.fromSection(section).also { route ->
            route.startActivity(context, navFrom = "follow_discovery")
        }
    }
}
