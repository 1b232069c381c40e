/*
 * Renders one feed item as a card in one of four arrangements: text only, image beside the text,
 * image above the text, or media filling the card with text drawn over it. bind copies the item's
 * title, excerpt, tags, badges and image or inline video into the child views inflated from the
 * layout resource. onMeasure then picks a layout through chooseLayout, once per view, from the
 * free space and the image's shape, and sizes every child, hiding children that do not fit.
 * onLayout positions the children for the same layout. The layout setter restyles the children and
 * locks that choice. Activation and carousel callbacks log ad impressions and drive inline video
 * playback.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import activation.ActivationListener
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPageCallback
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.item.ItemPostView.ItemLayout.FULL_BLEED
import flipboard.gui.section.item.ItemPostView.ItemLayout.IMAGE_RIGHT
import flipboard.gui.section.item.ItemPostView.ItemLayout.IMAGE_TOP
import flipboard.gui.section.item.ItemPostView.ItemLayout.NO_IMAGE
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import functions.ErrorConsumer
import app.prefs.ViewUtils
import ads2.AppRestarter
import ads2.TextUtils2
import ads2.VideoSourceResolver
import ads2.getFlipboardActivity
import java.util.Locale

/**
 * A card view for a single FeedItem. Measurement, layout, attach and getItem all read section and
 * feedItem, which are lateinit, so bind must succeed with non-null arguments first. Otherwise
 * Kotlin throws UninitializedPropertyAccessException.
 */
class ItemPostView(context: Context) : MarginAwareViewGroup(context), FeedItemView, ActivationListener,
        CarouselPageCallback {

    /**
     * Assigned only by bind. onAttachedToWindow reads it to subscribe to pinned-state updates for
     * the bound item.
     */
    private lateinit var section: Section
    /**
     * Assigned only by bind. onMeasure reads it for the image's original size, and chooseLayout
     * reads it for the layout decision.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Vertical offset in pixels. onLayout starts top-down placement here, and onMeasure adds it to
     * the reserved height. bind resets it to 0.
     */
    private var pageOffset = 0

    // Set once a layout has been assigned; the layout is then no longer chosen in onMeasure.
    private var layoutLocked: Boolean = false

    /**
     * Image width in pixels used by the IMAGE_RIGHT measure. If it is nonzero, it replaces the
     * width computed from the image. After each IMAGE_RIGHT measure it is overwritten with the
     * measured media width, so later measures reuse that width.
     */
    var commonImageWidth = 0

    /**
     * Forces FULL_BLEED in chooseLayout, unless the item is a gallery post; that check runs first.
     */
    private var mustFullBleed: Boolean = false
    /**
     * Permits FULL_BLEED in chooseLayout when the image is large enough, is not a plain graphic,
     * and the card is tall enough.
     */
    private var canFullBleed: Boolean = false

    /**
     * Selects the multi-image load and the IMAGE_TOP layout. onMeasure can clear it when the card
     * is too short for a gallery.
     */
    private var isGalleryPost: Boolean = false

    private val pinnedTagView: PinnedItemTag by bindView(R.id.item_post_pinned_tag)

    private val topicTagView: TopicTagView by bindView(R.id.item_post_topic_tag)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(R.id.item_post_paywall_indicator)
    private val promotedTextView: TextView by bindView(R.id.item_post_promoted)
    private val playbackDurationTextView: TextView by bindView(R.id.item_post_playback_duration)


    private val titleView: FLStaticTextView by bindView(R.id.item_post_title)


    private val excerptView: FLStaticTextView by bindView(R.id.item_post_excerpt)

    private val publisherAttributionView: AttributionPublisher by bindView(R.id.item_post_publisher)

    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_image)

    private val imageAttributionView: TextView by bindView(R.id.item_post_image_attribution)

    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_video)

    private val videoIconView: ImageView by bindView(R.id.item_post_video_indicator)

    private val itemActionBar: ItemActionBar by bindView(R.id.item_post_item_action_bar)

    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_attribution_small)

    /**
     * The spacing dimension in pixels. The onMeasure branches apply it as child margins.
     */
    private val itemSpace: Int by lazyViewDimenPixelSizeFinder(R.dimen.item_space)

    /**
     * Resolves to the video view only while that view is VISIBLE. Once the video is hidden, every
     * later read returns imageView, so code that sizes or places "the media" follows whichever
     * view bind made visible.
     */
    private val imageOrVideoView: View get() {
        return if (videoView.visibility == View.VISIBLE) videoView else imageView
    }

    var canShowTopicTag: Boolean = true

    /**
     * Holds the value from AppRestarter.getLayoutDirection for the item's language. Measure and
     * layout compare it with View.LAYOUT_DIRECTION_RTL to mirror the IMAGE_RIGHT placement.
     */
    private var layoutDirection: Int = 0

    /**
     * The four arrangements that onMeasure and onLayout switch on. chooseLayout picks one, or a
     * caller assigns one directly through the layout property.
     */
    enum class ItemLayout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Every assignment, including the one made by chooseLayout in onMeasure, locks the layout and
     * restyles the children. The setter ends with requestLayout so the new arrangement is measured
     * again.
     */
    var layout: ItemLayout = NO_IMAGE
        set(layout) {
            field = layout
            layoutLocked = true

            // Full bleed puts text over the media, so both the image and the video get a darkening
            // foreground behind the white text.
            val fullBleed = layout == FULL_BLEED
            if (fullBleed) {
                imageView.setMediaViewGroupForeground(
                    ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null)
            }

            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
            // The attribution views, action bar and publisher view switch to inverted colors for
            // full bleed. Views that are GONE are skipped; onMeasure decides their visibility
            // before it assigns a layout.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }

            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullBleed)
            }

            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }

            titleView.setTextColor(if (fullBleed) ViewUtils.getColorFromRes(context, R.color.white) else ViewUtils.getColorFromAttr(
                    context, R.attr.textPrimary))
            // Only IMAGE_RIGHT wraps the excerpt around the image, so every other layout clears
            // the exclusion area.
            if (layout != IMAGE_RIGHT) {
                excerptView.setExclusionArea(null, 0, 0)
            }
            // The media view is hidden for NO_IMAGE. If the video was the visible media, later
            // reads of imageOrVideoView then fall back to imageView.
            imageOrVideoView.setVisibility(if (layout != NO_IMAGE) View.VISIBLE else View.GONE)

            paywallIndicatorView.setOverlay(fullBleed)

            // Both FULL_BLEED and IMAGE_TOP place the promoted label over the media. They give it
            // white text on a medium gray tint; other layouts use the theme's primary text color
            // on a tertiary surface tint.
            val useLightTextColor = layout == FULL_BLEED || layout == IMAGE_TOP
            promotedTextView.setTextColor(
                if (useLightTextColor) ViewUtils.getColorFromRes(context, R.color.white) else ViewUtils.getColorFromAttr(
                    context, R.attr.textPrimary
                )
            )
            val bgColor = if (useLightTextColor) ViewUtils.getColorFromRes(context,
                R.color.gray_medium) else ViewUtils.getColorFromAttr(context, R.attr.surfaceTertiary)
            ViewCompat.setBackgroundTintList(promotedTextView, ColorStateList.valueOf(bgColor))


            requestLayout()
        }

    /**
     * The stored flag is combined on every read with VideoSourceResolver.isFtvAllowed(). Setting
     * it to true therefore still yields false while that check fails.
     */
    var allowAutoPlay = false
    get() = field && VideoSourceResolver.isFtvAllowed()

    init {
        // Inflates the child views into this group. Every bindView property refers to one of the
        // ids in this resource.
        View.inflate(getContext(), R.layout.item_post_phone, this)
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Stores the top offset that onMeasure and onLayout use, and always reports that the offset
     * was accepted.
     */
    override fun setTopOffset(offset: Int): Boolean {
        pageOffset = offset
        return true
    }

    /**
     * On activation, shows the paywall hint if needed and logs an impression for the ad attached
     * to the item, if it has one. This runs on every activation, so an ad item that becomes active
     * repeatedly logs repeatedly.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
            if (active) {
                paywallIndicatorView.showHintIfNeeded()
                val adHolder = feedItem.adHolder
                if (adHolder != null) {
                    val ad = adHolder.ad
                    if (ad != null) {
                        AdManager.logAdImpression(ad.getImpressionValue(),
                            AdManager.AdEventType.IMPRESSION,
                            ad.impression_tracking_urls,
                            ad,
                            this)
                    }
                }
            }
            // Returns the flag it was given, so the caller sees true only for an activation.
            return active

    }


    /**
     * Gallery posts call getCroppableImages(4). Other items use the single available image,
     * wrapped in a list that drops a null. An empty list leaves whatever imageView already shows.
     */
    private fun loadCroppableImages() {
        val croppableImages = if (isGalleryPost) feedItem.getCroppableImages(4) else listOfNotNull(feedItem.availableImage)
        if (!croppableImages.isEmpty()) {
            imageView.setImages(croppableImages, null, null)
        }
    }

    /**
     * Hides the play icon when it would take up too much of the measured media. Because it returns
     * at once when the icon is already GONE, the icon stays hidden until bind shows it again.
     */
    private fun hideVideoIconIfCovered() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val videoWidth = imageOrVideoView.measuredWidth
        val videoHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        // For example, media measured at 100×60 px and an icon of 50×50 px: 50 exceeds 0.8 × 60 =
        // 48, so the icon is hidden.
        if (iconWidth > videoWidth * 0.8f || iconHeight > videoHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    // Steps the title text size down until the title fits into the available space.
    private fun fitTitleText(width: Float, height: Float, measuredWidth: Int, titleLength: Int, availableHeight: Int) {
        // width and height are in dp. For example, a 360×400 dp card starts at the normal size, a
        // 360×300 dp card starts at the small size, and a card 200 dp wide starts at the tiny
        // size.
        var r = if (width < 230 || height < 130) {
            R.dimen.section_post_title_tiny
        } else if (height < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }
        var maxTextSize = context.resources.getDimensionPixelSize(r)

        val lp = titleView.layoutParams as MarginLayoutParams
        val titleSpaceWidth = measuredWidth - lp.leftMargin - lp.rightMargin
        val lineSpacing = 1.8
        // Steps down one size at a time, from normal to small to tiny, until
        // TextUtils2.fitsInBounds accepts the size for the title's width, height, length and
        // maxLines. The tiny size ends the loop and is applied without a check.
        while (r != R.dimen.section_post_title_tiny &&
                !TextUtils2.fitsInBounds(lineSpacing, titleSpaceWidth, availableHeight, titleLength, titleView.maxLines, maxTextSize, titleView.paint)) {
            if (r == R.dimen.section_post_title_normal_phone) {
                r = R.dimen.section_post_title_small_phone
            } else if (r == R.dimen.section_post_title_small_phone) {
                r = R.dimen.section_post_title_tiny
            }
            maxTextSize = context.resources.getDimensionPixelSize(r)
        }
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension's pixel size is applied as is.
        titleView.setTextSize(0, context.resources.getDimensionPixelSize(r))
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): ItemPostView = this

    /**
     * Fills every child from the item and sets each child's visibility. Measure then reads those
     * visibilities to decide margins, reserved heights and which views to drop.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item leaves the previous binding and the lateinit fields untouched.
        if (section == null || item == null) {
            return
        }

        this.section = section
        feedItem = item
        // A newly bound item starts with no top offset until setTopOffset is called again.
        pageOffset = 0

        smallAttributionView.bind(section, item)
        // Tapping the small attribution opens comments for this item, with "layout_button" as the
        // navigation source.
        smallAttributionView.setOnClickListener { v ->
            val params = SectionNavParams(
                getFlipboardActivity(),
                section,
                "layout_button"
            )
            FeedActionsHandler.handleComment(params, CommentsDisplayOptions.CommentsDisplayItemOptions(item))
        }
        itemActionBar.bind(section, item, this)
        publisherAttributionView.bind(section, item)

        // Text children take the direction derived from the item's language, so right-to-left
        // content aligns correctly. The field keeps it for the IMAGE_RIGHT mirroring.
        layoutDirection = AppRestarter.getLayoutDirection(item.language)
        imageAttributionView.setLayoutDirection(layoutDirection)
        pinnedTagView.setLayoutDirection(layoutDirection)
        topicTagView.setLayoutDirection(layoutDirection)
        titleView.setLayoutDirection(layoutDirection)
        publisherAttributionView.setLayoutDirection(layoutDirection)
        excerptView.setLayoutDirection(layoutDirection)

        val title = item.strippedTitle
        if (!title.isNullOrBlank()) {
            titleView.setText(title, item.language)
            titleView.setVisibility(View.VISIBLE)
        } else {
            titleView.setVisibility(View.GONE)
        }

        // Section and video items show their description. Other items show the stripped excerpt. A
        // null or blank result hides the excerpt.
        val excerpt = if (item.isSection || item.isVideo) item.description else item.strippedExcerptText
        if (!excerpt.isNullOrBlank()) {
            excerptView.setText(excerpt, item.language)
            excerptView.setVisibility(View.VISIBLE)
        } else {
            excerptView.setVisibility(View.GONE)
        }

        // The topic tag appears only when the view allows it, the item is not promoted, and the
        // topic link has a non-blank title.
        if (canShowTopicTag && !item.isPromoted) {
            val topicLink = item.topicSectionLink
            val topicTitle = topicLink?.title
            if (!topicTitle.isNullOrBlank()) {
                if (topicLink != null) {
                    topicTagView.bind(section, item, topicLink)
                }
                topicTagView.setVisibility(View.VISIBLE)
            } else {
                topicTagView.setVisibility(View.GONE)
            }
            topicTagView.setSelected(true)
        } else {
            topicTagView.setVisibility(View.GONE)
        }
        pinnedTagView.setVisibility(if (item.pinned) View.VISIBLE else View.GONE)

        // An item counts as a Flint ad when it, or its parent group, carries one. Flint ads never
        // show the paywall indicator, whatever the paywall flag says.
        val isFlintAd =
            (item.flintAd != null || item.getParentGroup()?.getFlintAd() != null)
        val shouldShowPaywallIndicator = !isFlintAd && item.paywall
        paywallIndicatorView.setVisibility(
            if (shouldShowPaywallIndicator) View.VISIBLE else View.GONE
        )

        promotedTextView.setVisibility(if (item.isPromoted) View.VISIBLE else View.GONE)

        val inlineVideoItem = item.inlineH264VideoItem
        // The inline video replaces the still image only when autoplay is currently allowed.
        // Otherwise the still image and its attribution are shown, and the video stays GONE.
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.setVisibility(View.GONE)
            videoView.setVisibility(View.VISIBLE)

            // Prefers the clip URL and falls back to the H.264 URL when the clip URL is null.
            videoView.setVideoUrl(inlineVideoItem.videoClipURL ?: inlineVideoItem.h264URL)

            // Uses the video's own size when both dimensions are nonzero. Otherwise it uses the
            // original size of the still image, so the player still gets an aspect ratio.
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setVideoDimensions(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoDimensions(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.setVisibility(View.GONE)

            if (item.availableImage != null) {
                imageView.setVisibility(View.VISIBLE)
                var imageAttribution = item.imageAttribution
                if (imageAttribution != null) {
                    // The image attribution is shown in upper case for the default locale. A null
                    // attribution hides the view through setTextOrGone.
                    imageAttribution = imageAttribution.uppercase(Locale.getDefault())
                }
                ViewUtils.setTextOrGone(imageAttributionView, imageAttribution)

                loadCroppableImages()
            } else {
                imageView.setVisibility(View.GONE)
                imageAttributionView.setVisibility(View.GONE)
            }
        }

        // The play icon and duration appear for inline H.264 or YouTube video items, or for the
        // item itself when it is a video.
        var videoItem = item.getInlineH264OrYoutubeVideoItem()
        if (videoItem == null && item.isVideo) {
            videoItem = item
        }

        if (videoItem != null) {
            videoIconView.setVisibility(View.VISIBLE)
            // Only a positive duration is shown. formatElapsedTime reads it as seconds, so 95
            // becomes "01:35"; zero or a negative value hides the label.
            val duration = videoItem.duration.takeIf { it > 0 }
            ViewUtils.setTextOrGone(playbackDurationTextView, duration?.let { DateUtils.formatElapsedTime(it) })
        } else {
            videoIconView.setVisibility(View.GONE)
            playbackDurationTextView.setVisibility(View.GONE)
        }
    }

    /**
     * Only the full-bleed layout reports itself as collapsible.
     */
    override fun isCollapsible(): Boolean {
        return layout == FULL_BLEED
    }

    /**
     * Keeps the pinned tag in step with later pin changes for this item. Requires section and
     * feedItem to have been set by bind.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section.observeItemPinned(this, feedItem.id).subscribe(object : ErrorConsumer<Boolean> {
            override fun accept(t: Boolean) {
                pinnedTagView.setVisibility(if (t) View.VISIBLE else View.GONE)
            }
        })
    }

    /**
     * Places the children for the current layout, using the sizes and margins computed in
     * onMeasure. The layoutAt helpers return the space they consumed, which is accumulated into
     * the running edge.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = pageOffset
        val measuredWidth = r - l
        val measuredHeight = b - t
        var bottom = measuredHeight
        val layoutHelper = MarginAwareViewGroup

        // The small attribution and the action bar are anchored to the bottom first in every
        // layout. bottom is reduced by their heights, so the rest is stacked above them.
        bottom -= layoutHelper.layoutAtBottom(smallAttributionView, measuredHeight, 0, measuredWidth, Gravity.CENTER)
        bottom -= layoutHelper.layoutAtBottom(itemActionBar, measuredHeight, 0, measuredWidth, Gravity.CENTER)

        when (layout) {
            // The media fills the whole card. The text stacks upward from the bottom: the
            // publisher and duration on one row, then the title, the topic tag and the pinned tag.
            // The paywall indicator and promoted label sit at the top start.
            FULL_BLEED -> {
                layoutHelper.layoutAtTop(paywallIndicatorView, top, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtTop(promotedTextView, top, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutCentered(imageOrVideoView, 0, 0, measuredWidth, measuredHeight)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutHelper.layoutAtBottom(publisherAttributionView, bottom, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtBottom(playbackDurationTextView, bottom, 0, measuredWidth, Gravity.END)
                // The publisher and duration share a row, so the edge moves up by the taller of
                // the two.
                bottom -= Math.max(layoutHelper.getMarginHeight(publisherAttributionView), layoutHelper.getMarginHeight(playbackDurationTextView))
                bottom -= layoutHelper.layoutAtBottom(titleView, bottom, 0, measuredWidth, Gravity.START)
                bottom -= layoutHelper.layoutAtBottom(topicTagView, bottom, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtBottom(pinnedTagView, bottom, 0, measuredWidth, Gravity.START)

                // The image attribution is anchored to the card's very bottom end, below the
                // action bar area, not to the reduced bottom.
                layoutHelper.layoutAtBottom(imageAttributionView, measuredHeight, 0, measuredWidth, Gravity.END)
            }

            // The promoted label is placed at the top without advancing current, so it overlays
            // the media's top. The topic and pinned tags and the duration are aligned to the
            // media's bottom edge, also as overlays. Attribution, paywall, title, publisher and
            // excerpt then follow below.
            IMAGE_TOP -> {
                var current = top
                layoutHelper.layoutAtTop(promotedTextView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(imageOrVideoView, current, 0, measuredWidth, Gravity.CENTER)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                val topicTagHeight = layoutHelper.layoutAtBottom(topicTagView, current, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtBottom(pinnedTagView, current - topicTagHeight, 0, measuredWidth, Gravity.START)

                layoutHelper.layoutAtBottom(playbackDurationTextView, current, 0, measuredWidth, Gravity.END)

                current += layoutHelper.layoutAtTop(imageAttributionView, current, 0, measuredWidth, Gravity.END)
                current += layoutHelper.layoutAtTop(paywallIndicatorView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(titleView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(publisherAttributionView, current, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtTop(excerptView, current, 0, measuredWidth, Gravity.START)
            }

            // The title block stacks from the top at full width. The media then sits to the side,
            // from below the title down to the bottom reserved for the chrome. The publisher and
            // excerpt continue on the text side, and the excerpt's exclusion area wraps it around
            // the media.
            IMAGE_RIGHT -> {
                var current = top

                current += layoutHelper.layoutAtTop(promotedTextView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(pinnedTagView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(topicTagView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(paywallIndicatorView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(titleView, current, 0, measuredWidth, Gravity.START)
                // Right-to-left items put the media at the left edge instead of the right.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    layoutHelper.layoutAtLeft(imageOrVideoView, 0, current, bottom, Gravity.TOP)
                } else {
                    layoutHelper.layoutAtRight(imageOrVideoView, measuredWidth, current, bottom, Gravity.TOP)
                }
                layoutHelper.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                layoutHelper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image attribution goes directly under the media, offset from the title's
                // bottom by the media's height including margins.
                layoutHelper.layoutAtTop(imageAttributionView, current + layoutHelper.getMarginHeight(imageOrVideoView), 0, measuredWidth, Gravity.END)
                current += layoutHelper.layoutAtTop(publisherAttributionView, current, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtTop(excerptView, current, 0, measuredWidth, Gravity.START)
            }

            // A single top-down column with no media.
            NO_IMAGE -> {
                var current = top

                current += layoutHelper.layoutAtTop(promotedTextView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(pinnedTagView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(topicTagView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(paywallIndicatorView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(titleView, current, 0, measuredWidth, Gravity.START)
                current += layoutHelper.layoutAtTop(publisherAttributionView, current, 0, measuredWidth, Gravity.START)
                layoutHelper.layoutAtTop(excerptView, current, 0, measuredWidth, Gravity.START)
            }

        }
    }

    /**
     * Takes the full size from the specs and hides the small-screen chrome for small cards. On the
     * first pass only, it chooses a layout. Each branch then measures the children in order,
     * subtracting the space they use. In the branches, top is a running total of consumed height,
     * not a coordinate, and it is passed as measureChildWithMargins' heightUsed so each child sees
     * only what remains.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // The card always takes exactly the size it is offered. The children adapt to the card,
        // not the other way round.
        setMeasuredDimension(widthSize, heightSize)

        val density = context.resources.displayMetrics.density
        val widthDp = widthSize / density
        val heightDp = heightSize / density

        val offsetTop = pageOffset

        // 100 dp in pixels. Gallery posts reserve it below the media. It also raises the minimum
        // height a gallery needs.
        val smallScreenWidth = (100 * density).toInt()

        val titleLength = titleView.text.length
        val feedItem = feedItem


        val availableImage = feedItem.availableImage
        val originalWidth = availableImage?.original_width ?: 0
        val originalHeight = availableImage?.original_height ?: 0

        val imageOrVideoViewLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val pinnedTagViewLayoutParams = pinnedTagView.layoutParams as MarginLayoutParams
        val topicTagViewLayoutParams = topicTagView.layoutParams as MarginLayoutParams
        val paywallIndicatorViewLayoutParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        val promotedTextViewLayoutParams = promotedTextView.layoutParams as MarginLayoutParams
        val playbackDurationTextViewLayoutParams = playbackDurationTextView.layoutParams as MarginLayoutParams

        // Small layouts hide the action bar and the publisher attribution and may show the small attribution instead.
        val hasMiniLayout = heightDp <= 180 ||
                widthDp <= 220 ||
                feedItem.hasItemActionBarAttribution() && heightDp <= 200

        // Example: a card 190 dp tall and 300 dp wide is mini only when the item has action bar
        // attribution, because 190 ≤ 200 but not ≤ 180. Mini cards show the small attribution only
        // when it has something to show.
        itemActionBar.visibility = if (hasMiniLayout) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (hasMiniLayout && smallAttributionView.hasAttribution()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (hasMiniLayout) View.GONE else if (publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE

        measureChildWithoutUsed(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = MarginAwareViewGroup
        // The height reserved by the bottom chrome plus the page offset. Every branch starts
        // counting from it.
        val bottom = layoutHelper.getMarginHeight(itemActionBar) + layoutHelper.getMarginHeight(smallAttributionView) + offsetTop
        var top: Int

        // The layout setter sets layoutLocked, so the choice is made only on the first measure.
        // Later size changes keep that layout and only re-measure within it.
        if (!layoutLocked) {
            // Gallery posts need 200 dp of media height beyond the chrome and the reserved 100 dp.
            // For example, at density 2 with heightSize 700 and bottom 100: 700 − 100 − 200 = 400,
            // which is not below 400, so the gallery stays. At heightSize 650 it falls back and
            // reloads a single image.
            if (isGalleryPost && heightSize - bottom - smallScreenWidth < (200 * density).toInt()) {
                isGalleryPost = false
                loadCroppableImages()
            }

            // The decision gets the height left after the chrome, plus the full height for the
            // full-bleed ratio check.
            val innerHeight = heightSize - bottom
            layout = chooseLayout(
                widthSize,
                innerHeight,
                heightSize,
                feedItem,
                mustFullBleed,
                canFullBleed,
                isGalleryPost
            )
        }

        when (layout) {
            // Overlays get margins on every side. Everything measured here counts toward top, the
            // height the text stack uses from the bottom, so the title gets what remains.
            FULL_BLEED -> {
                paywallIndicatorViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithoutUsed(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                promotedTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithoutUsed(promotedTextView, widthMeasureSpec, heightMeasureSpec)

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithoutUsed(pinnedTagView, widthMeasureSpec, heightMeasureSpec)


                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildWithoutUsed(topicTagView, widthMeasureSpec, heightMeasureSpec)

                top = bottom + layoutHelper.getMarginHeight(pinnedTagView)
                top += layoutHelper.getMarginHeight(topicTagView)

                playbackDurationTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithoutUsed(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // The publisher's width used is the duration's width, so both fit on one row.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, layoutHelper.getMarginWidth(playbackDurationTextView), heightMeasureSpec, top)


                top += Math.max(layoutHelper.getMarginHeight(publisherAttributionView), layoutHelper.getMarginHeight(playbackDurationTextView))

                imageOrVideoViewLayoutParams.setMargins(0, 0, 0, 0)
                // The media ignores the text and fills the card exactly, since the text is drawn
                // over it.
                imageOrVideoView.measure(
                    View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY)
                )

                hideVideoIconIfCovered()

                // The title is fitted to the height above the chrome, publisher and tags.
                fitTitleText(widthDp, heightDp, widthSize, titleLength, heightSize - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                measureChildWithoutUsed(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            // The heights of the image attribution, publisher and paywall are reserved before the
            // media is measured, so the media takes only the height left over.
            IMAGE_TOP -> {
                promotedTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithoutUsed(promotedTextView, widthMeasureSpec, heightMeasureSpec)

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, if (topicTagView.visibility == View.VISIBLE) 0 else itemSpace)
                measureChildWithoutUsed(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, itemSpace)
                measureChildWithoutUsed(topicTagView, widthMeasureSpec, heightMeasureSpec)

                playbackDurationTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithoutUsed(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithoutUsed(imageAttributionView, widthMeasureSpec, heightMeasureSpec)

                top = bottom + layoutHelper.getMarginHeight(imageAttributionView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, top)

                top += layoutHelper.getMarginHeight(publisherAttributionView)
                paywallIndicatorViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)

                top += layoutHelper.getMarginHeight(paywallIndicatorView)

                imageOrVideoViewLayoutParams.setMargins(0, 0, 0, 0)
                // Gallery posts hold back another 100 dp below the media. AT_MOST lets the media
                // view choose a shorter height.
                val heightSpec = if (isGalleryPost) {
                    MeasureSpec.makeMeasureSpec(heightSize - top - smallScreenWidth, View.MeasureSpec.AT_MOST)
                } else {
                    View.MeasureSpec.makeMeasureSpec(heightSize - top, View.MeasureSpec.AT_MOST)
                }
                imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY), heightSpec)

                hideVideoIconIfCovered()

                top += layoutHelper.getMarginHeight(imageOrVideoView)

                fitTitleText(widthDp, heightDp, widthSize, titleLength, heightSize - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                // If the title got no height, the publisher and then the paywall indicator are
                // dropped. Each time their reserved height is given back and the title is measured
                // again.
                if (titleView.measuredHeight == 0) {
                    top -= layoutHelper.getMarginHeight(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                    if (titleView.measuredHeight == 0) {
                        top -= layoutHelper.getMarginHeight(paywallIndicatorView)
                        paywallIndicatorView.visibility = View.GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                    }
                }

                top += layoutHelper.getMarginHeight(titleView)

                // The excerpt is kept only when more than its minimum number of lines fits. For
                // example, with 20 px lines and 3 minimum lines it needs more than 60 px
                // remaining.
                if (heightSize - top > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The title block is measured at full width first. The media then takes a side column
            // under it, and the publisher and excerpt share the remaining width.
            IMAGE_RIGHT -> {
                promotedTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithoutUsed(promotedTextView, widthMeasureSpec, heightMeasureSpec)

                top = bottom + layoutHelper.getMarginHeight(promotedTextView)
                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithoutUsed(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                top += layoutHelper.getMarginHeight(pinnedTagView)
                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildWithoutUsed(topicTagView, widthMeasureSpec, heightMeasureSpec)

                top += layoutHelper.getMarginHeight(topicTagView)

                paywallIndicatorViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)

                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.getMarginHeight(paywallIndicatorView)

                fitTitleText(widthDp, heightDp, widthSize, titleLength, heightSize - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)

                top += layoutHelper.getMarginHeight(titleView)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageOrVideoViewLayoutParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageOrVideoViewLayoutParams.setMargins(0, itemSpace, itemSpace, 0)
                }

                val imageWidth: Int
                val imageHeight = heightSize - top - imageOrVideoViewLayoutParams.topMargin - imageOrVideoViewLayoutParams.bottomMargin

                // Starts at half the width after margins and narrows to keep the aspect ratio. For
                // example: (720 − 16) / 2 = 352; a 1200×800 image at 352 wide needs 234 px, which
                // is more than an imageHeight of 200, so the width becomes 1200 × 200 / 800 = 300.
                var photoWidth = (widthSize - imageOrVideoViewLayoutParams.leftMargin - imageOrVideoViewLayoutParams.rightMargin) / 2
                if (photoWidth * originalHeight / originalWidth > imageHeight) {
                    photoWidth = originalWidth * imageHeight / originalHeight
                }

                // A nonzero shared width overrides this view's own computation, so media widths
                // can match across measures.
                var commonPhotoWidth = commonImageWidth

                if (commonPhotoWidth == 0) {
                    commonPhotoWidth = photoWidth
                }

                // Media 100 px wide or less is not shown. The text then uses the full width,
                // because imageWidth is 0.
                if (commonPhotoWidth > 100) {
                    measureChildWithMargins(imageAttributionView, View.MeasureSpec.makeMeasureSpec(commonPhotoWidth, View.MeasureSpec.AT_MOST), 0, heightMeasureSpec, top)
                    imageOrVideoView.measure(
                        View.MeasureSpec.makeMeasureSpec(commonPhotoWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(imageHeight - layoutHelper.getMarginHeight(imageAttributionView), View.MeasureSpec.AT_MOST)
                    )
                    hideVideoIconIfCovered()
                    imageWidth = layoutHelper.getMarginWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth

                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                    imageWidth = 0
                }

                playbackDurationTextViewLayoutParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildWithoutUsed(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, imageWidth, heightMeasureSpec, top)

                top += layoutHelper.getMarginHeight(publisherAttributionView)
                // The excerpt avoids the top-right region. It gets the width beside the media
                // after excerpt margins, and a height equal to the media plus its attribution
                // minus the publisher row, which already sits beside the media.
                if (heightSize - top > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    val topShift = layoutHelper.getMarginHeight(imageOrVideoView) + layoutHelper.getMarginHeight(
                        imageAttributionView
                    ) - layoutHelper.getMarginHeight(publisherAttributionView)
                    val excerptLayoutParams = excerptView.layoutParams as MarginLayoutParams
                    excerptView.setExclusionArea(
                            FLStaticTextView.TextCorner.TOP_RIGHT,
                            widthSize - imageWidth - excerptLayoutParams.leftMargin - excerptLayoutParams.rightMargin,
                            topShift
                    )

                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // With no media, the video icon and duration are always hidden. The publisher, title,
            // promoted label, paywall and pinned tag are reserved in order, and the topic tag and
            // excerpt take what is left.
            NO_IMAGE -> {
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, bottom)
                top = bottom + layoutHelper.getMarginHeight(publisherAttributionView)

                fitTitleText(widthDp, heightDp, widthSize, titleLength, heightSize - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.getMarginHeight(titleView)

                promotedTextViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.getMarginHeight(promotedTextView)

                paywallIndicatorViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.getMarginHeight(paywallIndicatorView)

                pinnedTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithoutUsed(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                top += layoutHelper.getMarginHeight(pinnedTagView)

                topicTagViewLayoutParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)

                measureChildWithoutUsed(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val tagHeight = layoutHelper.getMarginHeight(topicTagView)
                // The topic tag is dropped when it would push the content past the card height.
                var remaining = top + tagHeight
                if (remaining > heightSize) {
                    topicTagView.visibility = View.GONE
                } else {
                    top = remaining
                }

                // If the excerpt does not fit, dropping the topic tag may free enough space. For
                // example, with remaining 40, tagHeight 40 and a minimum of 60: 80 > 60, so the
                // tag goes and the excerpt stays. Otherwise the excerpt goes.
                remaining = heightSize - top
                if (remaining > excerptView.getLineHeight() * excerptView.getMinLines()) {
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    val minExcerptHeight = (excerptView.getLineHeight() * excerptView.getMinLines()).toFloat()
                    if (topicTagView.visibility == View.VISIBLE
                        && remaining + tagHeight > minExcerptHeight
                    ) {
                        topicTagView.visibility = View.GONE
                        top -= tagHeight
                        excerptView.setExclusionArea(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                    } else {
                        excerptView.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * Starts or stops the inline video only while it is the visible media and autoplay is allowed.
     * The still image is told about page changes whenever it is visible.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(pageActive)
            videoView.setAutoPlay(pageActive)
            if (pageActive) {
                videoView.startPlayback()
            } else {
                videoView.stopPlayback()
            }
        }

        if (imageView.visibility == View.VISIBLE) {
            imageView.onPageActiveChanged(pageActive)
        }
    }

    /**
     * Holds the layout decision so it can be computed outside a view instance.
     */
    companion object {

        /** Picks a layout from the available size and the item's image. */
        fun chooseLayout(
            widthPixels: Int,
            heightPixels: Int,
            fullBleedHeight: Int,
            item: FeedItem?,
            mustFullBleed: Boolean,
            canFullBleed: Boolean,
            isGalleryPost: Boolean
        ): ItemLayout {
            // With no item there is no image to consider.
            if (item == null) {
                return NO_IMAGE
            }

            val mgr = FlipboardManager.instance
            val resources = mgr.appResources
            val density = resources.displayMetrics.density
            val widthDp = (widthPixels / density).toInt()
            val heightDp = (heightPixels / density).toInt()


            // Checks run in a fixed priority: gallery first, then forced full bleed, then whether
            // an image exists at all.
            if (isGalleryPost) {
                return IMAGE_TOP
            }

            if (mustFullBleed) {
                return FULL_BLEED
            }

            val availableImage = item.availableImage
            if (availableImage == null) {
                return NO_IMAGE
            }

            // Card size is in dp, and the card must cover at least 21000 dp², for example 150×140.
            // An image with a zero original dimension also falls through to NO_IMAGE.
            if (widthPixels != 0 && heightPixels != 0 && widthDp * heightDp >= 21000) {
                val originalWidth = availableImage.original_width
                val originalHeight = availableImage.original_height

                if (originalWidth != 0 && originalHeight != 0) {
                    val fullBleedHeightDp = (fullBleedHeight / density).toInt()

                    // The image's height when scaled to the card's width. For example, a 1200×800
                    // image on a 720 px wide card at density 2 gives 480 px, or 240 dp.
                    val scaledHeight = (originalHeight.toFloat() / originalWidth.toFloat() * widthPixels)
                    val scaledHeightDp = scaledHeight / density
                    var heightForTitle = 0
                    val largeEnoughForRightSide = originalWidth > widthDp / 1.3

                    // Full bleed needs the scaled image to fill more than 70% of the full card
                    // height. For example, 240 dp against 450 dp is 0.53, so this example does not
                    // qualify.
                    if (canFullBleed && scaledHeightDp / fullBleedHeightDp > 0.7 && largeEnoughForRightSide) {
                        when {
                            // Graphic images without inline video skip full bleed and continue to
                            // the other layouts.
                            availableImage.isGraphic && item.inlineH264VideoItem == null -> { }
                            else -> return FULL_BLEED
                        }
                    }

                    // The height left under the scaled image, compared with the space a title
                    // needs: 40 dp for titles longer than 3 characters, plus another 40 dp beyond
                    // 30 characters.
                    val scaledHeightPhone = ((heightPixels - scaledHeight) / density).toInt()
                    val title = item.strippedTitle
                    if (title != null) {
                        if (title.length > 3) {
                            heightForTitle = 40
                        }
                        if (title.length > 30) {
                            heightForTitle += 40
                        }
                    }

                    when {
                        // Example: a card 400 px tall at density 2 with a 720 px width leaves (800
                        // − 480) / 2 = 160 dp under the image. That beats the 80 dp needed by a
                        // 40-character title, and 1200 > 800, so the result is IMAGE_TOP. Cards
                        // under 180 dp tall that miss this case get NO_IMAGE.
                        scaledHeightPhone > heightForTitle && originalWidth > originalHeight && largeEnoughForRightSide -> {
                            return IMAGE_TOP
                        }

                        heightDp < 180 -> return NO_IMAGE
                    }

                    // The width the image would take at the card's full height, as a fraction of
                    // the card width. For example, a 600×1200 image in a 360×400 dp card gives 400
                    // × 0.5 / 360 ≈ 0.56, which is above 0.5, so the result is IMAGE_RIGHT.
                    val scaledWidth = heightDp * (originalWidth.toFloat() / originalHeight.toFloat()) / widthDp
                    if (scaledWidth <= 0.5f) {
                        return NO_IMAGE
                    }

                    return IMAGE_RIGHT
                }
            }

            // Cards that are too small, or images with unknown dimensions, fall back to text only.
            return NO_IMAGE
        }

    }

}
