/*
 * Shows who posted or shared one feed item in a tablet attribution row: author title, an optional
 * "flipped by" or repost line, avatar, service icon, a subtitle of date, counts and reason, plus
 * topic and pinned tags. bind stores the section and item in lateinit fields, and the click
 * listener, updateSubtitle and the attach and detach hooks all read them, so bind must run before
 * any of these. While the view is attached, an observer on the item's original and a pinned-state
 * subscription keep parts of the row current. onMeasure and onLayout place every child by hand:
 * first the flipped title, then a row with the avatar at the start and the tags at the end, and a
 * text column beside the avatar holding the title, the repost row and the subtitle. setInverted
 * switches text colors and background for use on a dark surface.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.SocialCountsHelper
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import ads2.TextUtils2
import ads2.getFlipboardActivity
import app.prefs.ViewUtils
import functions.ErrorConsumer
import text.StringFormatter
import text.StringUtils
import time.DateFormatter

/**
 * An attribution view for section layouts.
 */
class AttributionTablet(context: Context, attrs: AttributeSet?) : MarginAwareViewGroup(context, attrs), Attributable {
    /**
     * Set only in bind, so reading it before bind throws an UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private val titleTextView: FLTextView by bindView(this, R.id.attribution_title)
    private val avatarImageView: ImageView by bindView(this, R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by bindView(this, R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by bindView(this, R.id.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by bindView(this, R.id.flipped_attribution_title)
    private val pinnedTagView: PinnedItemTag by bindView(this, R.id.attribution_pinned_tag)
    private val relatedTopicTagView: TopicTagView by bindView(this, R.id.attribution_topic_tag)
    private val retweetIconView: ImageView by bindView(this, R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by bindView(this, R.id.attribution_retweet_author)

    /**
     * When true, text is drawn light for a dark background; updateTextColors, bind's link color
     * and setInverted all read it.
     */
    private var inverted: Boolean = false

    private lateinit var item: FeedItem
    /**
     * Starts as the item's primary item, and bind replaces it with that item's original when the
     * two differ, so the title, avatar, service icon and social counts describe the original
     * author.
     */
    private lateinit var serviceItem: FeedItem
    private var retweetViews: List<View> = emptyList()
    /**
     * Added to the original item on attach and removed on detach.
     */
    private val itemObserver = AttributionTabletCommentaryObserver(this)

    init {
        // Opens comments for the bound item; a click before bind would hit the uninitialized
        // lateinit fields.
        setOnClickListener {
            FeedActionsHandler.handleComment(SectionNavParams(getFlipboardActivity(), section, "layout_button"), CommentsDisplayOptions.CommentsDisplayItemOptions(item))
        }
    }

    private fun updateTextColors() {
        // White when inverted, otherwise the theme's primary text color; the flipped title gets
        // the same color.
        val titleColor = if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getAttrColor(context, R.attr.textPrimary)
        titleTextView.setTextColor(titleColor)
        flippedTitleTextView.setTextColor(titleColor)
    }

    /**
     * Rebuilds the subtitle from the item date, the social counts and the reason text.
     */
    private fun updateSubtitle() {
        // Dropped when the item hides its timeline date, leaving null for listOfNotNull to skip.
        val timeString = if (!item.hideTimelineDate()) DateFormatter.formatDate(item.getDateCreated(), context, false) else null
        // An empty summary becomes null so it adds no stray separator to the joined subtitle.
        val countsString = StringUtils.nullIfEmpty(SocialCountsHelper.buildSummary(context, serviceItem))
        val rationaleText = item.getReason()
        val sectionTopicLink = rationaleText?.getSectionLinks()?.getOrNull(0)
        // A reason is shown only if it has at least one section link; if the first link points at
        // the section being viewed, the reason is hidden, otherwise its text is used, or the
        // link's referring text when the text is null.
        val reasonString = if (rationaleText != null && sectionTopicLink != null) {
            if (section.isSameSection(sectionTopicLink))
                null
            else
                rationaleText.getText() ?: sectionTopicLink.referringText
        } else null
        // For example, with time "2h", no counts and reason "From Design" the result is "2h", then
        // the dot separator, then "From Design"; when all three are null it is an empty string.
        val subtitleString = listOfNotNull(timeString, countsString, reasonString).joinToString(getResources().getString(R.string.dot_separator))
        ViewUtils.setTextAndVisibility(subtitleTextView, subtitleString)
        updateTextColors()
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        serviceItem = item.getPrimaryItem()
        val primaryOriginal = serviceItem.findOriginal()
        val authorSectionLink = item.getAuthorSectionLink()

        // The full service path runs when the item wraps a different primary item or has no author
        // section link; otherwise the else branch uses the author section link alone.
        if (item !== serviceItem || authorSectionLink == null) {
            // Link color for the flipped and magazine titles, white when inverted, else the
            // theme's secondary text color.
            val defaultColor = if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getAttrColor(context, R.attr.textSecondary)
            // A different original means the primary item was shared: the sharer stays in
            // flippedItem while serviceItem moves to the original.
            if (primaryOriginal !== serviceItem) {
                val flippedItem = serviceItem
                serviceItem = primaryOriginal
                if (flippedItem.getService() == "flipboard") {
                    flippedTitleTextView.setVisibility(View.VISIBLE)
                    val authorName = flippedItem.getAuthorDisplayName()
                    val flippedSectionLink = flippedItem.getMagazineSectionLink()
                    // The magazine is named only when it is a different section from the one on
                    // screen; otherwise the line just says who flipped it.
                    if (flippedSectionLink != null && !section.isSameSection(flippedSectionLink)) {
                        val flippedTitle = StringFormatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_tablet_format), authorName, flippedSectionLink.title)
                        flippedTitleTextView.setText(TextUtils2.linkifySectionLinks(flippedTitle, listOf(flippedSectionLink), section, item.getFlintAd(), "sectionLink", defaultColor, false, null))
                    } else {
                        flippedTitleTextView.setText(StringFormatter.format(getResources().getString(R.string.flipped_by_user_format), authorName))
                    }
                } else {
                    // Any other service gets the repost row; for status items it names the item's
                    // own author, otherwise the original's author.
                    retweetAuthorTextView.setVisibility(View.VISIBLE)
                    retweetAuthorTextView.setText((if (item.isStatus()) item else serviceItem).getAuthorDisplayName())
                    retweetIconView.setVisibility(View.VISIBLE)
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }
            var authorImageUrl: String? = serviceItem.getAuthorImage()?.image
            if (authorImageUrl != null) {
                avatarImageView.setVisibility(View.VISIBLE)
                // Circle-cropped, with the default avatar as a placeholder until the URL loads.
                ImageLoader.create(context).circleCrop().loadUrl(authorImageUrl).placeholder(R.drawable.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.setVisibility(View.GONE)
            }

            val flippedSectionLink: FeedSectionLink? = if (serviceItem.getService() == "flipboard") serviceItem.getMagazineSectionLink() else null
            // The magazine form of the title needs a nonblank magazine title and a section other
            // than the current one.
            if (flippedSectionLink != null && !flippedSectionLink.title.isNullOrBlank() && !section.isSameSection(flippedSectionLink)) {
                val title = StringFormatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_format), serviceItem.getAuthorDisplayName(), flippedSectionLink.title)
                titleTextView.setText(TextUtils2.linkifySectionLinks(title, listOf(flippedSectionLink), section, item.getFlintAd(), "sectionLink", defaultColor, false, null))
            } else {
                val title = serviceItem.getAuthorDisplayName()
                val referringSections = serviceItem.getSectionLinks()
                // Otherwise the title is the author name, linkified against the service item's own
                // section links.
                titleTextView.setText(TextUtils2.linkifySectionLinks(title, referringSections, section, null, "layout", ViewUtils.getAttrColor(context, R.attr.textSecondary), false, null))
            }

            val service = FlipboardManager.getInstance().getOrCreateConfigService(serviceItem.getService())
            // The icon shows only when the item has a service, that service is not the one
            // excluded here, and its config provides a 32px icon URL.
            if (serviceItem.getService() != null && serviceItem.getService() != "googlereader" && service.icon32URL != null) {
                serviceIconView.setVisibility(View.VISIBLE)
                ImageLoader.create(context).loadUrl(service.icon32URL).intoMediaView(serviceIconView)
            } else {
                serviceIconView.setVisibility(GONE)
            }
        } else {
            // The item is its own primary item and has an author section link, so its title and
            // image are shown directly, with no service icon.
            titleTextView.setText(authorSectionLink.title)
            if (authorSectionLink.image != null) {
                avatarImageView.setVisibility(View.VISIBLE)
                ImageLoader.create(context).circleCrop().loadImage(authorSectionLink.image).placeholder(R.drawable.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.setVisibility(View.GONE)
            }
            serviceIconView.setVisibility(View.GONE)
        }

        updateSubtitle()
        val relatedTopicSectionLink = item.getTopicSectionLink()
        // The topic tag is set and shown only for a topic link with a nonblank title.
        if (relatedTopicSectionLink != null && !relatedTopicSectionLink.title.isNullOrBlank()) {
            relatedTopicTagView.setTopic(section, item, relatedTopicSectionLink)
            relatedTopicTagView.setVisibility(View.VISIBLE)
        }

        pinnedTagView.setTabletColorScheme(true)
        pinnedTagView.setVisibility(if (item.getPinned()) View.VISIBLE else GONE)

        // Runs after both branches so that hiding the avatar wins over any visibility they set.
        if (item.getHideAvatar()) {
            avatarImageView.setVisibility(View.GONE)
        }

        // A null drawable clears a bolt left over from a previous bind when the quality is not
        // "high".
        val redBoltTopIcon = if ("high" == item.getContentQuality()) ViewUtils.getDrawable(context, R.drawable.ic_redbolt) else null
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(redBoltTopIcon, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Computes primary.findOriginal() exactly as onDetachedFromWindow does, so the same object
        // is observed and then released.
        item.getPrimaryItem().findOriginal().addObserver(itemObserver)
        // Keeps the pinned tag in step with the section's pinned state for this item id while
        // attached.
        section.observePinned(this, item.getId()).subscribe(object : ErrorConsumer<Boolean> {
            override fun accept(t: Boolean) {
                pinnedTagView.setVisibility(if (t) View.VISIBLE else GONE)
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.getPrimaryItem().findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var curTop = 0
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        curTop += paddingTop

        val lh = MarginAwareViewGroup

        // layoutAtTop's return value is added to curTop as the height the flipped title takes up.
        curTop += lh.layoutAtTop(flippedTitleTextView, curTop, contentLeft, contentRight, Gravity.START)

        val avatarHeight = lh.getMarginHeight(avatarImageView)
        val topicTagHeight = lh.getMarginHeight(relatedTopicTagView)
        val topTagHeight = lh.getMarginHeight(pinnedTagView)
        val maxTopViewHeight = Math.max(avatarHeight, topicTagHeight)
        // Centers the avatar and the tags in one shared row: with an avatar of 48 and a topic tag
        // of 32, the row is 48, the avatar sits at curTop and the tag at curTop + 8.
        val avatarTop = curTop + (maxTopViewHeight - avatarHeight) / 2
        lh.layoutAtTop(avatarImageView, avatarTop, contentLeft, contentRight, Gravity.START)
        lh.layoutAtTop(relatedTopicTagView, curTop + (maxTopViewHeight - topicTagHeight) / 2, contentLeft, contentRight, Gravity.END)
        // The pinned tag's end edge is pulled in by the topic tag's measured width when that tag
        // is visible, so the two sit side by side at the end.
        lh.layoutAtTop(pinnedTagView, curTop + (maxTopViewHeight - topTagHeight) / 2, contentLeft, contentRight - if (relatedTopicTagView.getVisibility() == View.VISIBLE) relatedTopicTagView.getMeasuredWidth() else 0, Gravity.END)


        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        val titleHorizontalOffset = lh.getMarginWidth(avatarImageView)
        // Start edge of the text column, next to the avatar on whichever side it is laid out
        val titleLeft = if (isRtl) contentRight - titleHorizontalOffset else contentLeft + titleHorizontalOffset

        // The title starts at the same curTop as the avatar row, beside the avatar rather than
        // below it.
        lh.layoutAtStart(titleTextView, titleLeft, curTop, contentBottom, Gravity.TOP, isRtl)
        curTop += lh.getMarginHeight(titleTextView)

        var retweetHeight = lh.getMarginHeight(retweetIconView)
        var retweetTextHeight = lh.getMarginHeight(retweetAuthorTextView)

        // layoutAtStart returns the width used, which is added to titleLeft so the author text
        // follows the icon; both are centered on the taller of the two.
        val retweetLeft = lh.layoutAtStart(retweetIconView, titleLeft, curTop + (Math.max(retweetHeight, retweetTextHeight) - retweetHeight) / 2, contentBottom, Gravity.TOP, isRtl)
        lh.layoutAtStart(retweetAuthorTextView, titleLeft + retweetLeft, curTop + (Math.max(retweetHeight, retweetTextHeight) - retweetTextHeight) / 2, contentBottom, Gravity.TOP, isRtl)
        curTop += Math.max(retweetHeight, retweetTextHeight);


        // Have the subtitle text be centered by line for the first line and then grow
        val serviceIconHeight = lh.getMarginHeight(serviceIconView)
        val subtitleHeight = lh.getMarginHeight(subtitleTextView)
        // At least one line, so the per-line height below never divides by zero.
        val subtitleLines = subtitleTextView.getLineCount().coerceAtLeast(1)
        // Centers the icon on the subtitle's first line: a subtitle 60 high with 3 lines gives 20
        // per line, so an icon 16 high sits (20 - 16) / 2 = 2 below curTop.
        val serviceIconTop = curTop + (Math.max(serviceIconHeight, subtitleHeight / subtitleLines) - serviceIconHeight) / 2
        val serviceIconLeft = lh.layoutAtStart(serviceIconView, titleLeft, serviceIconTop, contentBottom, Gravity.TOP, isRtl)
        lh.layoutAtStart(subtitleTextView, titleLeft + serviceIconLeft, curTop, contentBottom, Gravity.TOP, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measured width is always the spec's size, whatever the mode.
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)

        var totalHeight = paddingTop + paddingBottom

        val lh = MarginAwareViewGroup

        measureChildWithoutUsed(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += lh.getMarginHeight(flippedTitleTextView)

        measureChildWithoutUsed(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val avatarWidth = lh.getMarginWidth(avatarImageView)
        // Half of the width left after padding and the avatar is counted as used, so each tag gets
        // at most about half the row: 800 wide with 20 padding per side and a 60 avatar gives (800
        // - 40 - 60) / 2 = 350.
        val extraSidewaysSpace = (parentWidth - paddingLeft - paddingRight - avatarWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, avatarWidth + extraSidewaysSpace, heightMeasureSpec, 0)
        val topTagOffset = avatarWidth + lh.getMarginWidth(relatedTopicTagView)
        measureChildWithMargins(pinnedTagView, widthMeasureSpec, topTagOffset + extraSidewaysSpace, heightMeasureSpec, 0)

        // The title, repost row and subtitle are measured with the avatar, topic tag and pinned
        // tag widths all counted as used.
        val titleLeftMargin = topTagOffset + lh.getMarginWidth(pinnedTagView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, titleLeftMargin, heightMeasureSpec, 0)
        val titleHeight = lh.getMarginHeight(titleTextView)

        // measure the sub-text and retweet icon/text
        measureChildWithMargins(retweetIconView, widthMeasureSpec, titleLeftMargin, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, titleLeftMargin + lh.getMarginWidth(retweetIconView), heightMeasureSpec, 0)
        val retweetHeight = Math.max(lh.getMarginHeight(retweetIconView), lh.getMarginHeight(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, titleLeftMargin, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, titleLeftMargin + lh.getMarginWidth(serviceIconView), heightMeasureSpec, 0)
        val textHeight = titleHeight + retweetHeight + Math.max(lh.getMarginHeight(serviceIconView), lh.getMarginHeight(subtitleTextView))

        // Below the flipped title, the height is the tallest of the avatar, the whole text column
        // and the topic tag, because onLayout starts all three at the same top.
        totalHeight += Math.max(lh.getMarginHeight(avatarImageView), Math.max(textHeight, lh.getMarginHeight(relatedTopicTagView)))

        setMeasuredDimension(parentWidth, totalHeight)
    }

    override fun setInverted(inverted: Boolean) {
        // Colors are reapplied only on a real change; the subtitle becomes 70% white or the
        // theme's tertiary color.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            flippedTitleTextView.setInverted(inverted)
            titleTextView.setInverted(inverted)
            subtitleTextView.setInverted(inverted)
            subtitleTextView.setTextColor(if (inverted) ViewUtils.getColor(context, R.color.white_70) else ViewUtils.getAttrColor(context, R.attr.textTertiary))
        }
        // The selector background is set on every call, even when the value is unchanged.
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }

    companion object {
        /**
         * Gives callers outside the class the private subtitle rebuild; bind must have run first.
         */
        fun refreshSubtitle(tablet: AttributionTablet) = tablet.updateSubtitle()
    }
}
