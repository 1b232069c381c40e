/*
 * Renders one feed item as a full tile, with image and text overlays placed on top of it. bind
 * stores the item and section, and for a single-page image item it first adds a background image
 * scaled against the available area. setOverlays then builds one view for each overlay
 * customization whose target page matches pageIndex, sets its gravity, margins and size from the
 * customization, and adds it on top. The values from setIndex and setLayoutHeights only take
 * effect on a later bind, because that is where they are read. Image overlays are remembered so
 * that setCarouselPageActive can switch them on and off.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import ads.AdSizeChecker
import ads2.getFlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPageCallback
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageLoader
import text.ColorUtils
import app.prefs.ViewUtils

class OverlayTileView(
        context: Context
) : FrameLayout(context), FeedItemView, CarouselPageCallback {

    /**
     * Set only in bind, so calling getItem before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private var headerHeight = 0
    /**
     * Defaults to the full screen height until setLayoutHeights replaces it, and feeds both the
     * margin math and the background image box.
     */
    private var availableHeight = ColorUtils.screenHeight()

    /**
     * An overlay is shown only when its targetMultipageIndex equals this value, so until setIndex
     * is called only overlays targeting -1 appear.
     */
    private var pageIndex = -1
    /**
     * Extra padding in dp, added to every inset before it is converted to pixels.
     */
    private val basePadding = 12
    /**
     * Shrinks overlay text, so a fontSize of 20 becomes 18 dip.
     */
    private val fontScale = 0.9
    /**
     * Holds only image overlays, because text overlays are never added to it.
     */
    private var overlayViews: List<FLMediaView> = emptyList()

    init {
        // Starts out transparent; bind may replace this with a dimmed dominant colour.
        background = ColorDrawable(0)
    }

    /**
     * Ad items report the click and log their tracking URLs through AdManager, and all other items
     * go through the app's URL handler.
     */
    private fun onOverlayClicked(overlayTile: OverlayTileView, clickOutUrl: String, view: View) {
        val flintAd: Ad? = overlayTile.getItem().flintAd
        if (flintAd != null) {
            AdManager.handleAdClick(overlayTile.getFlipboardActivity(), overlayTile.section, flintAd, clickOutUrl)
            AdManager.logAdClick(overlayTile.getItem().clickTrackingUrls, flintAd)
        } else {
            // If the handler does not accept the URI, the click falls back to a generic view
            // intent.
            if (!FlipboardUrlHandler.handleUri(overlayTile.context, Uri.parse(clickOutUrl), "advertisement", null, null)) {
                overlayTile.context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)))
            }
        }
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        overlays.forEach { customization ->
            if (customization.targetMultipageIndex != pageIndex) {
                // Acts like continue, skipping overlays meant for other carousel pages.
                return@forEach
            }
            var view: View? = null
            // An image takes precedence, so any text on the same customization is ignored.
            if (customization.image != null) {
                // provide an image view
                val context = context
                view = FLMediaView(context).apply {
                    // Images marked noCrop are centred without a fitCenter transform, while all
                    // other images are fitted on both the view and the load request.
                    if (customization.image!!.noCrop()) {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.create(context).image(customization.image).into(this)
                    } else {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageLoader.create(context).image(customization.image).fitCenter().into(this)
                    }
                    // Registered here so that page activation reaches this overlay.
                    overlayViews += this
                }

            } else {
                // When the customization has neither an image nor text, view stays null and
                // nothing is added.
                customization.text?.let { text ->
                    //provide a text view
                    view = FLStaticTextView(context).apply {
                        setText(text)
                        val fontWeight = customization.fontWeight
                        val fontType = customization.fontType
                        if (fontWeight != null && fontType != null) {
                            // A custom typeface is applied only when both weight and type are
                            // present; otherwise the view's default is kept.
                            typeface = FlipboardManager.instance.getTypefaceForWeight(fontWeight, fontType)
                        }
                        setLineSpacingMultiplier(customization.lineHeightMultiple)
                        setTextColor(ViewUtils.getColor(context, R.color.text_white))
                        // toInt truncates, so a fontSize of 15 gives 13.5 and then 13 dip.
                        setTextSizeInUnit(TypedValue.COMPLEX_UNIT_DIP, (customization.fontSize * fontScale).toInt())
                    }
                }
            }

            view?.let { targetView ->
                //add common configuration
                customization.clickOutURL?.let { clickUrl -> targetView.setOnClickListener { onOverlayClicked(this, clickUrl, it) } }
                val layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                )

                val verticalAlignment = when (customization.verticalAlignment) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    "bottom" -> Gravity.BOTTOM
                    else -> 0
                }

                val horizontalAlignment = when (customization.horizontalAlignment) {
                    "left" -> Gravity.LEFT
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.RIGHT
                    else -> 0
                }

                layoutParams.gravity = verticalAlignment or horizontalAlignment

                var leftInset = customization.leftInset
                var rightInset = customization.rightInset
                // Horizontally centred elements need symmetric insets to stay centred; for
                // example, text with left 10 and right 30 ends up with 30 on both sides.
                if (horizontalAlignment == Gravity.CENTER_HORIZONTAL) {
                    if (customization.image != null) {
                        //if this is an image, reset the horizontal insets to zero
                        leftInset = 0F
                        // leftInset was just set to 0, so both insets become 0.
                        rightInset = leftInset
                    } else {
                        //if this is a text element, pick the larger of the two insets and use for both directions
                        if (rightInset > leftInset) {
                            leftInset = rightInset
                        } else {
                            rightInset = leftInset
                        }
                    }
                }

                // Insets are scaled to the area below the header. For example, with
                // availableHeight 1800, header 200 and a screen of 2000, the ratio is 1600/2000 =
                // 0.8, so a topInset of 50 becomes 40 + 12 = 52 before insetToPx.
                val totalHeight = availableHeight - headerHeight
                val screenHeight = ColorUtils.screenHeight()
                val scrollHeightAdjustment = totalHeight.toFloat() / screenHeight

                layoutParams.leftMargin = ColorUtils.dpToPx(leftInset + basePadding)
                layoutParams.rightMargin = ColorUtils.dpToPx(rightInset + basePadding)

                var topMargin = ColorUtils.insetToPx(customization.topInset * scrollHeightAdjustment + basePadding, totalHeight)
                //move top-aligned overlays below the header
                if (verticalAlignment == Gravity.TOP) {
                    // Only margins that would overlap the header are pushed down by the header
                    // height; larger margins stay as they are.
                    if (topMargin < headerHeight) {
                        topMargin += headerHeight
                    }
                }
                layoutParams.topMargin = topMargin
                layoutParams.bottomMargin = ColorUtils.insetToPx(customization.bottomInset * scrollHeightAdjustment + basePadding, totalHeight)

                // An explicit size wins only when both maxima are positive. Without one, an image
                // is sized from its original dimensions, and text stays WRAP_CONTENT.
                if (customization.imageMaxWidth > 0F && customization.imageMaxHeight > 0F) {
                    layoutParams.width = ColorUtils.dpToPx(customization.imageMaxWidth)
                    layoutParams.height = ColorUtils.insetToPx(customization.imageMaxHeight, availableHeight)
                } else if (customization.image != null) {
                    val imageSizeScale = ColorUtils.aspectScale(customization.image!!.original_width, customization.image!!.original_height)
                    layoutParams.width = ColorUtils.scaledWidth(customization.image!!.original_width * imageSizeScale)
                    layoutParams.height = ColorUtils.scaledHeight(customization.image!!.original_height * imageSizeScale, availableHeight)
                }

                // Overlays are added in list order, so later ones draw above earlier ones.
                addView(targetView, layoutParams)
            }
        }
    }

    /**
     * Always returns false and ignores the offset.
     */
    override fun setTopOffset(offset: Int) = false

    /**
     * Must be called before bind, because bind and setOverlays read these values.
     */
    fun setLayoutHeights(headerHeight: Int, availableHeight: Int) {
        this.headerHeight = headerHeight
        this.availableHeight = availableHeight
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): OverlayTileView {
        return this
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section

        // Only single-page image items get a full-tile background image; other items show overlays
        // alone.
        if (item.isImage && !item.isMultiPage) {
            val originalImageHeight = item.image?.original_height
            val originalImageWidth = item.image?.original_width

            // The box covers the header as well, so the image may sit behind it.
            val imageMaxHeight = availableHeight + headerHeight
            val imageMaxWidth = ColorUtils.screenWidth()

            val context = context
            val imageContainer = FLMediaView(context)
            val request = ImageLoader.create(context).image(item.image)

            // the image is only loaded when its original size is known
            if (originalImageWidth != null && originalImageHeight != null) {
                val imageAspectRatio = originalImageWidth.times(1F) / originalImageHeight.toFloat()
                val areaRatio = 1F * imageMaxWidth / imageMaxHeight

                // For example, a 1000x500 image has a ratio of 2.0, while a 1080x2000 box has
                // 0.54. The image is wider, so scale = 2000/500 = 4.
                val scale = if (imageAspectRatio > areaRatio) {
                    //if image is wider than the box, base scale factor on height,
                    // wherein it becomes shorter than the box
                    imageMaxHeight.toFloat() / originalImageHeight
                } else {
                    //otherwise, base scale factor on width, wherein it becomes less wide than the box
                    imageMaxWidth.toFloat() / originalImageWidth
                }

                // The safe-zone check gets a margin of 25 converted through toPixels, along with
                // the scale computed above.
                val isWithinTextSafeZone = AdSizeChecker.isWithinSafeZone(
                        originalImageWidth,
                        originalImageHeight,
                        imageMaxWidth,
                        imageMaxHeight,
                        scale,
                        ColorUtils.toPixels(25f, context)
                )

                // If the image passes the check, it keeps the loader's and the view's default
                // scaling, and the background stays as it was.
                if (!isWithinTextSafeZone) {
                    //contain the image within the screen and fill underlying areas with the image's dominant color,
                    // dimmed a little
                    imageContainer.scaleType = ImageView.ScaleType.FIT_CENTER
                    request.fitCenter()

                    var targetColor = Color.BLACK
                    // Without dominant colours, the fill stays plain black.
                    val dominantColors = item.image?.dominantColors ?: intArrayOf()
                    if (dominantColors.isNotEmpty()) {
                        //if there's more than one, just take the first one
                        targetColor = ColorUtils.blend(ViewUtils.getColor(context, R.color.translucent_black_30), dominantColors[0])
                    }
                    background = ColorDrawable(targetColor)
                }

                // The request is started only on this path, so an image of unknown size leaves the
                // container empty.
                request.into(imageContainer)
            }

            val imageParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            )
            // The background is added before the overlays, so they draw on top of it.
            addView(imageContainer, imageParams)
        }

        // Cleared before overlays are built, so page activation reaches only the views from this
        // bind.
        overlayViews = emptyList()
        // A null list means no overlays.
        setOverlays(item.overlayCustomizations ?: emptyList())
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        // Only image overlays receive the active state; text overlays are unaffected.
        overlayViews.forEach { it.setPageActive(pageActive) }
    }

    /**
     * Takes effect at the next bind, where overlays are filtered against it.
     */
    fun setIndex(index: Int) {
        pageIndex = index
    }
}
