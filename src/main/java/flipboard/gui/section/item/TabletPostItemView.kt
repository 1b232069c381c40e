/*
 * Shows one feed post as a tablet card. bind fills the inflated title, excerpt, image, attribution
 * and button views from a FeedItem. onMeasure picks one of six image arrangements from the card's
 * size, the image's original dimensions and the mustFullBleed and oneUp flags, then sets colors
 * and margins and measures the children. onLayout positions the children for that arrangement. The
 * mode is stored in imageMode, so onLayout follows whatever the last onMeasure chose, and
 * onMeasure reads the bound item, so bind must run before the first measure.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyViewColor
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.setRelativeMargins
import flipboard.gui.section.ActionBarAnchor
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.FeedActionInfo
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import java.util.Locale
import app.prefs.ViewUtils.getDrawableCompat
import app.prefs.setTextOrHide
import app.prefs.ViewUtils.themeColor
import ads2.getFlipboardActivity
import util.layoutDirectionOf
import util.setButtonState

class TabletPostItemView constructor(context: Context) : MarginAwareViewGroup(context), FeedItemView {
    private val excerptTextView: FLStaticTextView by bindView(this, R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(this, R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(this, R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(this, R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(this, R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(this, R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(this, R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(this, R.id.item_post_tablet_attribution)
    /**
     * Spacing in pixels, resolved lazily on first use. It serves both as a margin around buttons,
     * title and excerpt and as the gutter between the two columns in the split modes.
     */
    private val gap: Int by lazyViewDimenPixelSizeFinder(R.dimen.item_space_mini)
    /**
     * Resolved from the theme once, at construction. onMeasure applies it to the title in every
     * mode except FULL_BLEED.
     */
    private val primaryTextColor: Int = themeColor(this.context, R.attr.textPrimary)
    /**
     * Title color used only in FULL_BLEED, where the title is laid over the image.
     */
    private val colorTitleInverted: Int by lazyViewColor(R.color.white)

    /**
     * Given to the image group in bind, so a tap or long press on the image runs this card's own
     * click handling instead of a separate one.
     */
    private val clickListener = OnClickListener { v -> performClick() }
    private val longClickListener = OnLongClickListener { v -> performLongClick() }

    /**
     * Chosen in onMeasure and read in onLayout. Each value sets its own margins, colors and
     * measure specs, and its own positions.
     */
    private enum class ImageMode {
        NO_IMAGE, FULL_BLEED, FULL_BLEED_ONE_UP, IMAGE_TOP, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Starts as NO_IMAGE, so a layout pass that somehow ran before any measure would use the
     * text-only arrangement.
     */
    private var imageMode = ImageMode.NO_IMAGE

    /**
     * Set only in bind. getItem and onMeasure read it, and reading a lateinit before assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Inflating into this view first is what lets the bindView delegates above find their
     * children. Padding is equal on all four sides. With clipToPadding off, children may draw into
     * the padding; the full-bleed modes need this, since they place the image at x=0, y=0.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        clipToPadding = false
    }

    /**
     * Casts each child's layout params, so it throws ClassCastException if a child's params are
     * not MarginLayoutParams.
     */
    private val View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = this.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Never takes a top offset; always reports false.
     */
    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): TabletPostItemView {
        return this
    }

    /**
     * If section or item is null, it returns before touching any view and keeps the previous
     * content. Otherwise it fills the views and wires the buttons. It does not request a new
     * measure itself; the mode is chosen later in onMeasure.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        this.feedItem = item
        // The item's language decides the layout direction, so START and END gravities in onLayout
        // flip for right-to-left text.
        val direction = item.language.layoutDirectionOf()
        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        setTextOrHide(titleTextView, item.strippedTitle)

        var excerpt = item.strippedExcerptText
        if (excerpt == null) {
            // Fall back to the primary item's plain text when there is no excerpt.
            excerpt = item.primaryItem.plainText
        }
        // The excerpt is shown only if the final text is not blank. The plain-text fallback above
        // is checked the same way.
        var excerptVisible = false
        if (!excerpt.isNullOrBlank()) {
            excerptVisible = true
            var text = excerpt
            val attributionText = AttributionTextFormatter.format(section, item)
            if (!attributionText.isNullOrBlank()) {
                // The formatted attribution is prefixed with a bullet separator. For example,
                // attribution "A" and excerpt "B" display as "A • B". A blank attribution leaves
                // the excerpt unchanged.
                text = "$attributionText • $text"
            }
            excerptTextView.setTextWithLanguage(text, item.language)
        }
        excerptTextView.visibility = if (excerptVisible) View.VISIBLE else View.GONE

        val availableImage: Image? = item.availableImage

        if (availableImage != null) {
            // Asks for up to four croppable images. If none come back, it falls back to the single
            // available image, so the image group always gets at least one image when it is shown.
            var images = item.getCroppableImages(4)
            if (images.isEmpty()) {
                images = listOf(availableImage)
            }
            imageView.setImages(images, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            // The image credit is upper-cased with the device's default locale before it is shown
            // or hidden.
            val imageAttributionUpperCase = item.imageAttribution?.uppercase(Locale.getDefault())
            setTextOrHide(imageAttributionTextView, imageAttributionUpperCase)
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // Only the flip button's visibility depends on canShareLink. Both click listeners are
        // replaced on every bind and capture this bind's section and item.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        flipButton.setOnClickListener { view ->
            FeedActionsHandler.openInfo(
                    SectionNavParams(this.getFlipboardActivity(), section, "layout"),
                    FeedActionInfo.ItemInfo(item, topicName = item.topicName))
        }
        overflowButton.setOnClickListener { view ->
            FeedActionsHandler.openFeedSection(
                    SectionNavParams(this.getFlipboardActivity(), section, "layout"),
                    ActionBarAnchor.ItemActionBarAnchor(item, overflowButton, fromOverflowButton = true))
        }
    }

    /**
     * Both flags are read only in onMeasure. mustFullBleed forces a full-bleed mode and also makes
     * isCollapsible return true; oneUp picks between the two full-bleed modes.
     */
    var mustFullBleed: Boolean = false
    var oneUp: Boolean = false

    override fun isCollapsible(): Boolean {
        return mustFullBleed
    }

    /**
     * Coordinates are relative to this view. right and bottom are the inner edges after padding.
     * Each layoutAtTop result is added to top, and each layoutAtBottom result is subtracted, so
     * the next view stacks below or above the previous one.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val layoutHelper = MarginAwareViewGroup

        when (imageMode) {
            ImageMode.NO_IMAGE -> {
                // Title at the start and buttons at the end share one row. The row advances by the
                // larger of the two amounts, so attribution clears whichever is taller.
                top += layoutHelper.layoutAtTop(titleTextView, top, left, right, Gravity.START)
                        .coerceAtLeast(layoutHelper.layoutAtTop(buttonsContainerView, top, left, right, Gravity.END))
                top += layoutHelper.layoutAtTop(attributionView, top, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.CENTER_HORIZONTAL)
            }

            // The image is placed at the very top-left, ignoring padding, with its measured full
            // width.
            ImageMode.FULL_BLEED -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)
                top = imageBottom
                // Starting from the image's bottom edge, the attribution and buttons are laid out
                // upward, and the title goes above the taller of the two. This places all three
                // over the lower part of the image.
                top -= layoutHelper.layoutAtBottom(attributionView, top, left, right, Gravity.START)
                        .coerceAtLeast(layoutHelper.layoutAtBottom(buttonsContainerView, top, left, right, Gravity.END))
                layoutHelper.layoutAtBottom(titleTextView, top, left, right, Gravity.START)

                // top is reset to the image bottom, so the image credit and the excerpt follow
                // below the image rather than below the overlaid text.
                top = imageBottom
                top += layoutHelper.layoutAtTop(imageAttributionTextView, top, left, right, Gravity.END)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.CENTER_HORIZONTAL)
            }

            ImageMode.FULL_BLEED_ONE_UP -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)
                top = imageBottom
                // In this mode only the buttons sit over the image's bottom edge. The attribution
                // stays below it.
                layoutHelper.layoutAtBottom(buttonsContainerView, top, left, right, Gravity.END)

                // Below the image there are two columns. Title and attribution go at START, and
                // the image credit and excerpt go at END. Each child was measured at half the
                // content width, so the columns do not overlap.
                top = imageBottom
                top += layoutHelper.layoutAtTop(titleTextView, top, left, right, Gravity.START)
                layoutHelper.layoutAtTop(attributionView, top, left, right, Gravity.START)

                top = imageBottom
                top += layoutHelper.layoutAtTop(imageAttributionTextView, top, left, right, Gravity.END)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.END)
            }

            ImageMode.IMAGE_TOP -> {
                top += layoutHelper.layoutAtTop(imageView, top, left, right, Gravity.CENTER_HORIZONTAL)
                top += layoutHelper.layoutAtTop(imageAttributionTextView, top, left, right, Gravity.END)
                top += layoutHelper.layoutAtTop(titleTextView, top, left, right, Gravity.START).coerceAtLeast(
                        layoutHelper.layoutAtTop(buttonsContainerView, top, left, right, Gravity.END))
                top += layoutHelper.layoutAtTop(attributionView, top, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.CENTER_HORIZONTAL)
            }

            ImageMode.IMAGE_RIGHT -> {
                top += layoutHelper.layoutAtTop(titleTextView, top, left, right, Gravity.START).coerceAtLeast(
                        layoutHelper.layoutAtTop(buttonsContainerView, top, left, right, Gravity.END))
                top += layoutHelper.layoutAtTop(attributionView, top, left, right, Gravity.CENTER_HORIZONTAL)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.CENTER_HORIZONTAL)
                // The excerpt and image start at the same top, below the header. The excerpt was
                // given a corner region in onMeasure so its text can leave room for the image at
                // END.
                top += layoutHelper.layoutAtTop(imageView, top, left, right, Gravity.END)
                layoutHelper.layoutAtTop(imageAttributionTextView, top, left, right, Gravity.END)
            }

            // The text column at START and the image at END both start from the top padding. The
            // image credit is anchored to the bottom inner edge, and the buttons take the same top
            // and END position as the image, so they sit on its corner.
            ImageMode.IMAGE_RIGHT_FULL_HEIGHT -> {
                top = paddingTop
                top += layoutHelper.layoutAtTop(titleTextView, top, left, right, Gravity.START)
                top += layoutHelper.layoutAtTop(attributionView, top, left, right, Gravity.START)
                layoutHelper.layoutAtTop(excerptTextView, top, left, right, Gravity.START)
                top = paddingTop
                layoutHelper.layoutAtTop(imageView, top, left, right, Gravity.END)
                layoutHelper.layoutAtBottom(imageAttributionTextView, bottom, left, right, Gravity.END)
                layoutHelper.layoutAtTop(buttonsContainerView, top, left, right, Gravity.END)
            }

        }
    }

    /**
     * It always reports the full spec sizes, whatever the spec modes, so the parent fully decides
     * this card's size. Children are measured to fit inside it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        val displayMetrics = getResources().displayMetrics
        val desity = displayMetrics.density
        // Sizes are converted to dp for the thresholds below. For example, 900 px of content width
        // at density 2 is 450 dp.
        val widthDp = contentWidth / desity
        val heightDp = contentHeight / desity

        val titleLength = titleTextView.text.length
        // Small wins if any of its conditions holds. For example, a 120-character title is small
        // even on a wide card. A worked case: 450 dp by 300 dp with a 50-character title fails
        // small (450 ≥ 300, 300 ≥ 271, 50 ≤ 100) and fails large (450 is not above 500), so it
        // gets normal.
        val titleResId = when {
            widthDp < 300 || heightDp < 271 || titleLength > 100 -> R.dimen.section_post_title_small_tablet
            widthDp > 500 && heightDp > 271 && titleLength < 60 -> R.dimen.section_post_title_large
            else -> R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleResId).toFloat())

        val availableImage = getItem().availableImage
        imageMode = when {
            // An image mode needs positive content size and an image whose original width and
            // height are both positive; anything else falls back to NO_IMAGE. The positive height
            // also keeps the ratio below from dividing by zero.
            contentWidth > 0 && contentHeight > 0 && availableImage != null && availableImage.original_width > 0 && availableImage.original_height > 0 -> {
                if (mustFullBleed) {
                    if (oneUp) ImageMode.FULL_BLEED_ONE_UP else ImageMode.FULL_BLEED
                } else {
                    val imageWidth = availableImage.original_width
                    val imageHeight = availableImage.original_height
                    val pixelRatio = imageWidth.toFloat() / imageHeight

                    // Content aspect divided by image aspect. Example: content 1000×400 (2.5) with
                    // an 800×600 image (about 1.33) gives about 1.875, which is not extra wide.
                    val isExtraWide = contentWidth.toFloat() / contentHeight / pixelRatio > 2f
                    // Compares the image's original pixel width with a third of the content width
                    // in view pixels, and also requires landscape orientation.
                    val isImportant = imageWidth > imageHeight && imageWidth > contentWidth / 3f
                    // The height left over, in dp, after scaling the image to the content width.
                    // Example: content 1000×1200 px at density 2 and a 1600×900 image scale to
                    // 562.5 px tall. That leaves 637.5 px, or about 319 dp, which is over 240.
                    // Since the image is also important, the mode becomes IMAGE_TOP.
                    val isTooTall = (contentHeight - imageHeight * contentWidth / imageWidth.toFloat()) / desity > 240f
                    // IMAGE_TOP is checked before extra-wide, so a tall card with an important
                    // image stacks vertically even if the aspect test would pass.
                    if (isTooTall && isImportant) {
                        ImageMode.IMAGE_TOP
                    } else if (isExtraWide) {
                        ImageMode.IMAGE_RIGHT_FULL_HEIGHT
                    } else {
                        ImageMode.IMAGE_RIGHT
                    }
                }
            }
            else -> ImageMode.NO_IMAGE
        }

        // Layout params persist across passes and each mode sets different margins on these three
        // views. Zeroing them first keeps a margin from an earlier mode from leaking into the
        // current one.
        titleTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        excerptTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        buttonsContainerView.marginLayoutParams.setMargins(0, 0, 0, 0)

        val layoutHelper = MarginAwareViewGroup

        when (imageMode) {
            ImageMode.NO_IMAGE -> {
                // Layout: title/buttons, attribution, excerpt

                attributionView.setInverted(false)
                // The first argument is true only in FULL_BLEED, FULL_BLEED_ONE_UP and
                // IMAGE_RIGHT_FULL_HEIGHT, the modes whose buttons are placed on the image.
                flipButton.setButtonState(false, false)
                overflowButton.setButtonState(false, false)

                titleTextView.setTextColor(primaryTextColor)

                // Margins are set before measuring, so getMarginWidth and getMarginHeight below
                // include them.
                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, 0)

                // Buttons are measured first, so the title's width can exclude the buttons' width
                // plus margins in the shared row.
                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, layoutHelper.getMarginWidth(buttonsContainerView), heightMeasureSpec, 0)

                measureChildWithoutUsed(attributionView, widthMeasureSpec, heightMeasureSpec)
                // Height already taken: the taller of the title/buttons row plus the attribution.
                // The excerpt gets whatever height is left.
                val vertMax = Math.max(layoutHelper.getMarginHeight(buttonsContainerView), layoutHelper.getMarginHeight(titleTextView)) +
                        layoutHelper.getMarginHeight(attributionView)

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, vertMax)
            }

            ImageMode.FULL_BLEED -> {
                // Layout: image with title and attribution/buttons over its bottom, image attribution and excerpt below

                imageView.setMediaViewGroupForeground(getDrawableCompat(context, R.color.image_foreground_darkening))

                attributionView.setInverted(true)
                flipButton.setButtonState(true, false)
                overflowButton.setButtonState(true, false)

                titleTextView.setTextColor(colorTitleInverted)

                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, gap)

                // The image is measured at the full view width, not the content width, to match
                // its placement at x=0, and to at most four fifths of the view height.
                layoutHelper.layoutCentered(
                        imageView,
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height * 4 / 5, MeasureSpec.AT_MOST))
                measureChildWithoutUsed(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                val vertMargins = layoutHelper.getMarginHeight(imageView) + layoutHelper.getMarginHeight(imageAttributionTextView)

                // The excerpt is reserved the image and credit heights plus the bottom padding, so
                // its height fits below the image inside the view.
                layoutHelper.measureChildWithUsed(
                        excerptTextView, MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), vertMargins + paddingBottom)

                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution shares a row with the buttons, so its width excludes the
                // buttons' width and margins.
                val used = layoutHelper.getMarginWidth(buttonsContainerView)

                measureChildWithMargins(attributionView, widthMeasureSpec, used, heightMeasureSpec, 0)

                measureChildWithoutUsed(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }

            ImageMode.FULL_BLEED_ONE_UP -> {
                // Layout: image with buttons over its bottom; title and attribution below at the start,
                // image attribution and excerpt below at the end

                imageView.setMediaViewGroupForeground(getDrawableCompat(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)
                flipButton.setButtonState(true, false)
                overflowButton.setButtonState(true, false)

                titleTextView.setTextColor(primaryTextColor)

                titleTextView.marginLayoutParams.topMargin = gap
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.bottomMargin = gap

                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Width of each column under the image. For example, 1000 px of content with a 16
                // px gap gives 492 px per column.
                val childWidthSpec = MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, MeasureSpec.EXACTLY)

                layoutHelper.layoutCentered(attributionView, childWidthSpec, heightMeasureSpec)
                val attributionHeight = layoutHelper.getMarginHeight(attributionView)
                layoutHelper.measureChildWithUsed(
                        titleTextView, childWidthSpec, 0, heightMeasureSpec, attributionHeight)
                // The image may use only the height that remains after the start column's title
                // and attribution.
                val vertMax = attributionHeight + layoutHelper.getMarginHeight(titleTextView)

                layoutHelper.measureChildWithUsed(imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, heightMeasureSpec, vertMax)

                // The end column gets the view height minus the image block and bottom padding, as
                // an upper bound.
                val heightSpec = MeasureSpec.makeMeasureSpec(height - layoutHelper.getMarginHeight(imageView) - paddingBottom, MeasureSpec.AT_MOST)

                layoutHelper.layoutCentered(imageAttributionTextView, childWidthSpec, heightSpec)
                layoutHelper.measureChildWithUsed(
                        excerptTextView, childWidthSpec, 0, heightSpec,
                        layoutHelper.getMarginHeight(imageAttributionTextView))
            }

            ImageMode.IMAGE_TOP -> {
                // Layout: image, image attribution, title/buttons, attribution, excerpt

                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                flipButton.setButtonState(false, false)
                overflowButton.setButtonState(false, false)

                titleTextView.setTextColor(primaryTextColor)

                titleTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, gap, 0, 0)

                layoutHelper.layoutCentered(
                        imageView,
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(contentHeight * 3 / 5, MeasureSpec.AT_MOST))

                measureChildWithoutUsed(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var vertMax = layoutHelper.getMarginHeight(imageView) + layoutHelper.getMarginHeight(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, vertMax)
                vertMax += layoutHelper.getMarginHeight(attributionView)

                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, layoutHelper.getMarginWidth(buttonsContainerView), heightMeasureSpec, vertMax)
                vertMax += Math.max(layoutHelper.getMarginHeight(buttonsContainerView), layoutHelper.getMarginHeight(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, vertMax)
            }

            ImageMode.IMAGE_RIGHT -> {
                // Layout: title/buttons, attribution, excerpt; image and image attribution at the end below the header

                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                flipButton.setButtonState(false, false)
                overflowButton.setButtonState(false, false)

                titleTextView.setTextColor(primaryTextColor)

                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, 0)

                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithoutUsed(attributionView, widthMeasureSpec, heightMeasureSpec)

                var vertMax = layoutHelper.getMarginHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, layoutHelper.getMarginWidth(buttonsContainerView), heightMeasureSpec, vertMax)
                vertMax += Math.max(
                        layoutHelper.getMarginHeight(buttonsContainerView),
                        layoutHelper.getMarginHeight(titleTextView))

                // The image may take half the content width, less the gap, and the height below
                // the header.
                var imageAreaWidth = (contentWidth - gap) / 2
                var imageAreaHeight = contentHeight - vertMax

                val imageAreaRatio = imageAreaWidth / imageAreaHeight.toFloat()
                // The non-null assertion holds because this mode is chosen only when
                // availableImage was non-null.
                val ratio = availableImage!!.aspectRatio()
                // Fits the image's aspect into the area. Example: a 492×600 area has ratio 0.82.
                // An image with ratio 1.5 fills the width and gets height 492/1.5 = 328. An image
                // with ratio 0.5 fills the height and gets width 300. If the fitted width falls
                // under 120 px, the image and its credit are hidden; bind makes the image visible
                // again on the next bind.
                if (ratio >= imageAreaRatio) {
                    imageAreaHeight = (imageAreaWidth / ratio).toInt()
                } else {
                    imageAreaWidth = (imageAreaHeight * ratio).toInt()
                    if (imageAreaWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                layoutHelper.layoutCentered(
                        imageView,
                        MeasureSpec.makeMeasureSpec(imageAreaWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageAreaHeight, MeasureSpec.EXACTLY))
                val horizMargins = layoutHelper.getMarginWidth(imageView)
                val imageHeight = layoutHelper.getMarginHeight(imageView)

                // The credit is limited to the image's width including margins. The header and
                // image heights are reserved above it.
                layoutHelper.measureChildWithUsed(
                        imageAttributionTextView,
                        MeasureSpec.makeMeasureSpec(horizMargins, MeasureSpec.AT_MOST),
                        0,
                        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST),
                        vertMax + imageHeight
                )
                // The width beside the image block and the block's height (image plus credit) are
                // passed so the excerpt can keep clear of the image at its top-right corner.
                excerptTextView.setCornerPosition(
                        FLStaticTextView.TextCorner.TOP_RIGHT,
                        contentWidth - (gap + horizMargins),
                        imageHeight + layoutHelper.getMarginHeight(imageAttributionTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, vertMax)
            }

            ImageMode.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Layout: title, attribution, excerpt at the start; full-height image and buttons at the end

                imageView.setMediaViewGroupForeground(getDrawableCompat(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)
                flipButton.setButtonState(true, false)
                overflowButton.setButtonState(true, false)

                titleTextView.setTextColor(primaryTextColor)

                buttonsContainerView.marginLayoutParams.setRelativeMargins(0, gap, gap, 0)

                measureChildWithoutUsed(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Both columns are capped at half the content width less the gap, and at the full
                // content height.
                val childWidthSpec = MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, MeasureSpec.AT_MOST)
                val childHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)

                // The credit is measured first so the image reserves room for it below. It is then
                // measured again, capped at the image's final width.
                layoutHelper.layoutCentered(imageAttributionTextView, childWidthSpec, childHeightSpec)
                layoutHelper.measureChildWithUsed(imageView, childWidthSpec, 0, childHeightSpec, layoutHelper.getMarginHeight(imageAttributionTextView))
                val horizMargins = layoutHelper.getMarginWidth(imageView)
                layoutHelper.layoutCentered(
                        imageAttributionTextView,
                        MeasureSpec.makeMeasureSpec(horizMargins, MeasureSpec.AT_MOST),
                        childHeightSpec)
                // The text column gives up the image column plus the gap. Attribution, title and
                // excerpt then stack downward in the height that remains.
                val usedWidth = horizMargins + gap

                measureChildWithMargins(attributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
                var vertMax = layoutHelper.getMarginHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, vertMax)
                vertMax += layoutHelper.getMarginHeight(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, vertMax)
            }
        }

        setMeasuredDimension(width, height)
    }

    companion object
}
