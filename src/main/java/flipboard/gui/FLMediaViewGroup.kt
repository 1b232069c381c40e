package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import com.flipboard.data.models.ValidImage
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * Shows one to a few images of an item: a single image fills the group; with more, the first
 * fills the start half and the others are stacked in the end half.
 */
open class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * One entry of the group.
     */
    sealed class Item {
        class ImageItem(val image: ValidImage) : Item()
    }

    private val mediaViews = mutableListOf<FLMediaView>()
    private var mediaForeground: Drawable? = null
    private val gap = (2 * resources.displayMetrics.density).toInt()

    /** Width over height of the first image, 0 while unknown. */
    private var aspectRatio = 0f

    fun setImages(images: List<Image>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        setAspectRatio(images.firstOrNull()?.let { if (it.original_width > 0 && it.original_height > 0) it.aspectRatio() else 0f } ?: 0f)
        bindMediaViews(images.size, clickListener, longClickListener) { view, index ->
            ImageLoader.create(context).image(images[index]).into(view)
        }
    }

    @JvmName("setMediaItems")
    fun setImages(items: List<Item>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        setAspectRatio((items.firstOrNull() as? Item.ImageItem)?.image?.aspectRatio ?: 0f)
        bindMediaViews(items.size, clickListener, longClickListener) { view, index ->
            when (val item = items[index]) {
                is Item.ImageItem -> ImageLoader.create(context).validImage(item.image).into(view)
            }
        }
    }

    /**
     * Drawn over each image, e.g. a darkening color behind text laid over the images; null removes
     * it.
     */
    fun setMediaViewGroupForeground(foreground: Drawable?) {
        mediaForeground = foreground
        mediaViews.forEach { it.foreground = newForeground() }
    }

    fun onPageActiveChanged(active: Boolean) {
        mediaViews.forEach { it.setPageActive(active) }
    }

    private fun setAspectRatio(ratio: Float) {
        if (ratio != aspectRatio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    /** Each view needs its own copy, since a drawable has one set of bounds. */
    private fun newForeground(): Drawable? {
        val foreground = mediaForeground ?: return null
        return foreground.constantState?.newDrawable(resources)?.mutate() ?: foreground
    }

    private fun bindMediaViews(
        count: Int,
        clickListener: OnClickListener?,
        longClickListener: OnLongClickListener?,
        load: (FLMediaView, Int) -> Unit
    ) {
        while (mediaViews.size > count) {
            removeView(mediaViews.removeAt(mediaViews.size - 1))
        }
        while (mediaViews.size < count) {
            val view = FLMediaView(context)
            view.foreground = newForeground()
            mediaViews += view
            addView(view)
        }
        mediaViews.forEachIndexed { index, view ->
            view.clear()
            // Without listeners the images stay unclickable, so touches reach the item around them.
            view.setOnClickListener(clickListener)
            view.isClickable = clickListener != null
            view.setOnLongClickListener(longClickListener)
            view.isLongClickable = longClickListener != null
            load(view, index)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (heightMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.UNSPECIFIED && aspectRatio > 0f) {
            // The first image's shape sets the height, e.g. 600 wide at 1.5 gives 400.
            val ratioHeight = (width / aspectRatio).toInt()
            height = if (heightMode == MeasureSpec.AT_MOST) minOf(ratioHeight, height) else ratioHeight
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = 0
        }
        setMeasuredDimension(width, height)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (mediaViews.size == 1) {
            measureExactly(mediaViews[0], contentWidth, contentHeight)
        } else if (mediaViews.size > 1) {
            val halfWidth = (contentWidth - gap) / 2
            measureExactly(mediaViews[0], halfWidth, contentHeight)
            val others = mediaViews.size - 1
            val otherHeight = (contentHeight - gap * (others - 1)) / others
            for (i in 1 until mediaViews.size) {
                measureExactly(mediaViews[i], contentWidth - gap - halfWidth, otherHeight)
            }
        }
    }

    private fun measureExactly(view: FLMediaView, width: Int, height: Int) {
        view.measure(
            MeasureSpec.makeMeasureSpec(maxOf(0, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(maxOf(0, height), MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (mediaViews.isEmpty()) {
            return
        }
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val first = mediaViews[0]
        val firstLeft = if (rtl) width - paddingRight - first.measuredWidth else paddingLeft
        first.layout(firstLeft, paddingTop, firstLeft + first.measuredWidth, paddingTop + first.measuredHeight)
        var top = paddingTop
        for (i in 1 until mediaViews.size) {
            val view = mediaViews[i]
            val left = if (rtl) paddingLeft else width - paddingRight - view.measuredWidth
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
            top += view.measuredHeight + gap
        }
    }
}
