/*
 * Renders one feed item as a cover card in one of two styles. In one, the image or inline video
 * sits above the text; in the other, used when the card is wider than half the screen, the media
 * fills the card and the title is drawn over it. bind copies the item's title, excerpt, media,
 * video duration and paywall state into children inflated from one layout, and chooses video or
 * image. onMeasure then picks the style, restyles through setLayout and measures the children for
 * that style. onLayout places them using the style left by the last measure, and imageOrVideoView
 * lets all three follow bind's media choice.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.prefs.ViewUtils as AndroidUtil
import text.ColorUtils
import ads2.VideoSourceResolver
import ads2.getFlipboardActivity

class PostCoverView(context: Context) : MarginAwareViewGroup(context), FeedItemView {

    private val paywallIndicatorView by bindView<PaywallIndicatorView>(R.id.item_post_cover_paywall_indicator)
    private val titleView by bindView<TextView>(R.id.item_post_cover_title)
    private val excerptView by bindView<FLStaticTextView>(R.id.item_post_cover_excerpt)
    private val imageView by bindView<FLMediaViewGroup>(R.id.item_post_cover_image)
    private val videoView by bindView<FLFlippableVideoView>(R.id.item_post_cover_video)
    private val videoIconView by bindView<ImageView>(R.id.item_post_cover_video_indicator)
    private val playbackDurationTextView by bindView<TextView>(R.id.item_post_cover_playback_duration)
    private val smallAttributionView by bindView<AttributionSmall>(R.id.item_post_cover_attribution_small)
    /**
     * Spacing in pixels that setLayout uses for media and duration-label margins.
     */
    private val margin by lazyViewDimenPixelSizeFinder(R.dimen.item_space)
    /**
     * Stays IMAGE_TOP until the first onMeasure calls setLayout. onLayout only reads it, so it
     * reflects the most recent measure.
     */
    private var layoutStyle = LayoutStyle.IMAGE_TOP

    private var topSection: Section? = null
    /**
     * Renames the generated getter to boundItem so it does not clash on the JVM with the explicit
     * getItem override below.
     */
    @get:JvmName("boundItem")
    lateinit var item: FeedItem
        private set
    override fun getItem(): FeedItem = item

    /**
     * Decided by the video view's visibility, which bind sets. If the video view is not VISIBLE,
     * the image view is returned even when it is GONE too.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * When true, bind asks for up to four croppable images instead of the single available image.
     */
    private var showCroppableImages = false
    private var autoPlay = false
    private var homeCarouselCover = false

    /**
     * True only when autoPlay was set and VideoSourceResolver.isFtvAllowed() also returns true.
     * The setter stores the raw flag, so the getter's result can change without a new set.
     */
    var allowAutoPlay: Boolean
        get() = autoPlay && VideoSourceResolver.isFtvAllowed()
        set(autoPlay) {
            this.autoPlay = autoPlay
        }

    init {
        // The child ids bound above must exist in this layout, because it is inflated directly
        // into this view.
        View.inflate(context, R.layout.item_post_cover_phone, this)
    }

    override fun getView(): PostCoverView = this

    fun setHomeCarouselCover(homeCarouselCover: Boolean) {
        this.homeCarouselCover = homeCarouselCover
    }

    /**
     * Fixed answers: this card reports false for top offsets and is never collapsible.
     */
    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Called from onMeasure on every pass, so all of these style changes are reapplied before each
     * measure.
     */
    private fun setLayout(style: LayoutStyle) {
        layoutStyle = style

        // Only FULL_BLEED counts as inverted: light title over media, no excerpt, and an overlay
        // paywall badge.
        val inverted = style === LayoutStyle.FULL_BLEED
        // The attribution is only restyled when bind left it visible.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(inverted)
        }

        // All three casts require MarginLayoutParams. The params are changed in place, and
        // onMeasure measures the children after this returns, so the new margins count in the same
        // pass.
        val imageViewParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams

        val playbackDurationParams = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams

        val paywallLayoutParams = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams

        when (style) {
            PostCoverView.LayoutStyle.FULL_BLEED -> {
                // With no media visible, the card falls back to a solid dark colour. Otherwise the
                // background is cleared and darkening foregrounds keep the white title readable
                // over the image or video.
                if (imageOrVideoView.visibility == View.GONE) {
                    setBackgroundColor(AndroidUtil.getColor(context, R.color.brand_red_dark))
                } else {
                    background = null
                    imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources,
                            R.color.image_foreground_darkening, null))
                    videoView.foreground = ResourcesCompat.getDrawable(resources,
                            R.color.image_foreground_darkening_medium, null)
                }
                // Full-bleed media runs edge to edge; only the duration label keeps a right
                // margin.
                imageViewParams.setMargins(0, 0, 0, 0)
                playbackDurationParams.setMargins(0, 0, margin, 0)
                paywallLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            else -> {
                // Image-top insets the media by margin on the left, top and right, and keeps the
                // duration label margin in from the media's right and bottom edges.
                background = null
                imageViewParams.setMargins(margin, margin, margin, 0)
                playbackDurationParams.setMargins(0, 0, margin, margin)
                paywallLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        paywallIndicatorView.setOverlay(inverted)
        // The small badge variant is used only in IMAGE_TOP, and overlay styling only in
        // FULL_BLEED.
        paywallIndicatorView.useSmallVariant = !inverted

        // Inverted titles are white, bold serif and sized small for phones. Otherwise the title
        // uses the theme's primary text colour, the bold font and the narrow cover size.
        titleView.setTextColor(if (inverted)
            AndroidUtil.getColor(context, R.color.white)
        else
            AndroidUtil.getColorFromThemeAttr(context, R.attr.textPrimary))
        val fm = FlipboardManager.getInstance()
        titleView.typeface = if (inverted) fm.boldSerifFont else fm.boldFont

        val titleTextSize = resources.getDimensionPixelSize(if (inverted)
            R.dimen.section_post_title_small_phone
        else
            R.dimen.section_post_cover_title_narrow)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())

        // onMeasure may change excerpt visibility again in IMAGE_TOP, depending on whether media
        // is visible.
        excerptView.visibility = if (inverted) View.GONE else View.VISIBLE
    }

    /**
     * Needs the media and the icon already measured in this pass, which is why onMeasure calls it
     * right after measuring the media. Example: media measured at 100x50 and a 48x48 icon give 48
     * > 50*0.8 = 40, so the icon is hidden. It stays GONE until bind sets it VISIBLE again.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        val width = imageOrVideoView.measuredWidth
        val height = imageOrVideoView.measuredHeight

        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight
        if (videoIconWidth > width * 0.8f || videoIconHeight > height * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Returns without touching any child when section or item is null, so the previous content
     * stays on screen. When given, parentSection takes precedence over section as topSection.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }

        topSection = parentSection ?: section
        this.item = item

        // The click listener captures this call's section and item, and each bind replaces it.
        smallAttributionView.visibility = if (smallAttributionView.shouldShow()) View.VISIBLE else View.GONE
        smallAttributionView.setItem(section, item)
        smallAttributionView.setOnClickListener {
            FeedActionsHandler.handleComment(SectionNavParams(getFlipboardActivity(this@PostCoverView),
                    section,
                    "layout_button"),
                    CommentsDisplayOptions.CommentsDisplayItemOptions(item))
        }

        val strippedTitle = item.strippedTitle
        if (!strippedTitle.isNullOrBlank()) {
            titleView.text = strippedTitle
            if (item.isStoryboardSection) {
                titleView.typeface = FlipboardManager.getInstance().blackFont
            }
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val strippedExcerptText = item.strippedExcerptText
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setText(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        val inlineH264VideoItem = item.inlineH264VideoItem
        // Plays in place only when allowAutoPlay is true. Otherwise an item that has inline video
        // still falls through to the image branch.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Uses the clip URL and falls back to the H.264 URL when the clip URL is null.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)

            // A zero width or height is treated as unknown. The available image's original size is
            // used instead, and with no image no dimensions are set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }

            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            val availableImage = item.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE
                // setImages is skipped for an empty croppable list, so the media group keeps
                // whatever images it had before.
                val images = if (showCroppableImages) item.getCroppableImages(4) else listOf(availableImage)
                if (!images.isEmpty()) {
                    imageView.setImages(images, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // Icon and duration cover more than playing inline video. The inline H.264-or-YouTube item
        // counts, as does the item itself when isVideo is set, even with autoplay off.
        val videoItem: ItemFromServer? = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo) item else null

        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // formatElapsedTime takes seconds, so 125 becomes "02:05". A zero or negative duration
            // passes null to setTextOrGone.
            val duration = videoItem.duration.toLong()
            val elapsedTime = if (duration > 0) DateUtils.formatElapsedTime(duration) else null
            AndroidUtil.setTextOrGone(playbackDurationTextView, elapsedTime)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // The paywall badge shows only for paywalled items when neither the item nor its parent
        // group carries an ad.
        val hasJwPlayerAd = item.flintAd != null ||
                (item.parentGroup?.flintAd != null)
        paywallIndicatorView.visibility = if (!hasJwPlayerAd && item.paywall) View.VISIBLE else View.GONE
    }

    enum class LayoutStyle {
        /**
         * Image on top, text below.
         */
        IMAGE_TOP,
        /**
         * Image filling the item, text over the image.
         */
        FULL_BLEED
    }

    /**
     * Places children in this view's own coordinates. paddingLeft is used as the right inset too,
     * so horizontal spacing is symmetric.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val helper = MarginAwareViewGroup
        val paddingRight = paddingLeft
        var y = paddingTop
        val contentWidth = right - left

        // Layout the image
        y += helper.layoutAtTop(imageOrVideoView, y, paddingRight, contentWidth, Gravity.LEFT)

        // Centres the icon on the media's final bounds, so the media has to be laid out first.
        helper.layoutCentered(videoIconView,
                imageOrVideoView.left,
                imageOrVideoView.top,
                imageOrVideoView.right,
                imageOrVideoView.bottom)

        // Layout the attribution from the bottom up
        var bottomY = bottom - top
        // bottomY ends as the attribution's top edge. FULL_BLEED text is stacked upward from that
        // edge.
        bottomY -= helper.layoutAtBottom(smallAttributionView, bottomY, paddingRight, contentWidth, Gravity.LEFT)

        when (layoutStyle) {
            PostCoverView.LayoutStyle.FULL_BLEED -> {
                // The title and duration both sit on the attribution's top edge, with the duration
                // right-aligned. The paywall badge goes above the title, clear of the title's top
                // margin.
                helper.layoutAtBottom(titleView, bottomY, paddingRight, contentWidth, Gravity.LEFT)
                helper.layoutAtBottom(playbackDurationTextView, bottomY, paddingRight, contentWidth, Gravity.RIGHT)
                helper.layoutAtBottom(paywallIndicatorView, titleView.top - ((titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                        ?: 0), paddingRight, contentWidth, Gravity.LEFT)

            }
            else -> {
                // The duration label is aligned to the media's bottom-end corner within the
                // media's horizontal span.
                helper.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)

                // Paywall, title and excerpt stack downward under the media. The excerpt starts at
                // titleView.bottom, not y, so the title's bottom margin is not added before it.
                y += helper.layoutAtTop(paywallIndicatorView, y, paddingRight, contentWidth, Gravity.CENTER)
                y += helper.layoutAtTop(titleView, y, paddingRight, contentWidth, Gravity.LEFT)
                y += helper.layoutAtTop(excerptView, titleView.bottom, paddingRight, contentWidth, Gravity.LEFT)
            }
        }
    }

    /**
     * Takes both spec sizes as its own size whatever their mode, then picks the style by width. On
     * a 1080 px screen, a 600 px spec exceeds 540 and gives FULL_BLEED, while 500 gives IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        val screenWidth = ColorUtils.getScreenWidth()
        setLayout(if (View.MeasureSpec.getSize(widthMeasureSpec) > screenWidth / 2) LayoutStyle.FULL_BLEED else LayoutStyle.IMAGE_TOP)
        measureChildWithoutUsed(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(smallAttributionView, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginAwareViewGroup
        // The attribution's height including margins is reserved as used height for the children
        // measured after it.
        val attributionHeightUsed = helper.getMarginHeight(smallAttributionView)

        when (layoutStyle) {
            PostCoverView.LayoutStyle.FULL_BLEED -> {
                measureChildWithoutUsed(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // The media gets the whole spec with nothing reserved. The title's width excludes
                // the duration label's margin width, and its height excludes the attribution.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfLarge()
                measureChildWithoutUsed(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                val playbackDurationWidth = helper.getMarginWidth(playbackDurationTextView)
                measureChildWithMargins(titleView, widthMeasureSpec, playbackDurationWidth, heightMeasureSpec, attributionHeightUsed)
            }
            else -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeightUsed)
                // y accumulates the height already taken. Example: a 400 px exact spec with a 60
                // px attribution, a 30 px paywall and an 80 px title passes 170 px as used,
                // leaving the media at most 230 px minus its own margins and padding.
                var y = attributionHeightUsed + helper.getMarginHeight(paywallIndicatorView)

                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // With media, the title is capped at two lines and the excerpt is hidden.
                    // Without media, the duration label is hidden and the excerpt is shown and
                    // measured under the title.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    y += helper.getMarginHeight(titleView)

                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    hideVideoIconIfLarge()
                    measureChildWithoutUsed(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    y += helper.getMarginHeight(titleView)

                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, y)
                }
            }
        }
    }

    /**
     * Media clicks and long clicks are forwarded to this view's own handlers, so tapping the image
     * acts like tapping the card.
     */
    private val clickListener = OnClickListener { v ->
        performClick()
    }

    private val longClickListener = OnLongClickListener { v ->
        performLongClick()
    }
}
