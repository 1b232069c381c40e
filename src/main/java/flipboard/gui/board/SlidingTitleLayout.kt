/*
 * Draws a horizontal strip of page titles bound to a ViewPager, with an underline that follows the
 * pager's scroll. setPager must run before setElements, which reads the pager's current item and
 * builds one text, image or composite holder per element into the container. Each pager scroll
 * calls updateOffset through PageChangeListener; it scrolls the strip, stretches the underline and
 * fades titles. applyScrollProgress separately scales, moves and fades the whole strip, and
 * onLayout reapplies both sets of saved values once child sizes are known.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.prefs.ViewUtils
import ads2.TextUtils2
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.model.Image
import flipboard.util.ImageLoader
import java.time.LocalDate
import java.time.Month
import text.ColorUtils
import text.ObjectPool
import text.StringUtils
import observers.EmptyConsumer
import rx.LifecycleBinder

class SlidingTitleLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private val imageHeightLazy: Lazy<Int> = lazyViewDimenPixelSizeFinder(R.dimen.home_carousel_sliding_image_height)
    private val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space_more)
    private val borderInside = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.sliding_title_strip, this)
    }

    private val background: View = findViewById(R.id.sliding_title_strip_background)

    private val scrollView: View = findViewById(R.id.sliding_title_strip_scroll_view)
    private val container: ViewGroup = findViewById(R.id.sliding_title_strip_container)
    private val bottomLine: View = findViewById(R.id.sliding_title_strip_bottom_line)
    /**
     * pivotX of 0 makes the scaleX set in updateOffset stretch the underline from its start edge
     * rather than its centre.
     */
    private val underline: View = findViewById<View>(R.id.sliding_title_strip_underline).apply {
        setBackgroundResource(if (LocalDate.now().month == Month.JUNE) R.drawable.rainbow_underline else R.color.brand_red)
        val layoutParams = layoutParams as MarginLayoutParams
        layoutParams.setMarginStart(borderInside)
        setLayoutParams(layoutParams)
        pivotX = 0f
    }
    /**
     * Pool of reusable holders keyed by class; setElements releases only TextTitleHolder instances
     * into it and acquires only that class back.
     */
    private val recycledViews: ObjectPool<Class<*>> = ObjectPool<Class<*>>(1, 10)
    private val titles = mutableListOf<TitleItem>()
    private lateinit var viewPager: ViewPager
    private var elements: Elements = DefaultElements()
    /**
     * One listener instance, so setPager can remove it from a previous pager before adding it to a
     * new one.
     */
    private val pageListener = PageChangeListener(this)
    private val titleClickListener = OnClickListener { view -> selectPageForView(view) }

    /**
     * Last pager position and offset, kept so onLayout and onAttachedToWindow can replay them.
     */
    private var currentPosition: Int = 0
    private var currentOffset: Float = 0.toFloat()
    /**
     * Last arguments to applyScrollProgress, replayed from onLayout after sizes change.
     */
    private var scrollPosition: Float = 0.toFloat()
    private var scrollScale: Float = 0.toFloat()
    private var scrollTranslateX: Float = 0.toFloat()
    /**
     * Distance the underline slides per unit of scrollPosition, derived in onLayout; setElements
     * resets it to 0 until the next layout.
     */
    private var scrollDistance: Float = 0.toFloat()
    private var lastItemWidth: Float = 0.toFloat()

    private val imageHeight: Int
        get() = imageHeightLazy.value

    /**
     * Common base for the three title kinds: inflates the layout without attaching it, so
     * setElements can set its layout params before adding it to the container.
     */
    private abstract class TitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener, layout: Int) {
        val view = LayoutInflater.from(context).inflate(layout, parent, false)

        init {
            view.setOnClickListener(onTitleClickListener)
        }

        abstract fun setFade(fade: Float)
    }

    private class TextTitleHolder(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title) {
        val textView: TextView = view.findViewById(R.id.sliding_title_text_view)
        private val primaryColor = ViewUtils.getColorFromAttr(context, R.attr.textPrimary)
        private val tertiaryColor = ViewUtils.getColorFromAttr(context, R.attr.textTertiary)

        override fun setFade(fade: Float) {
            // Exact 0 and 1 skip blending; for example, fade 0.4 blends 40% of the way from the
            // tertiary colour to the primary colour.
            val color = if (fade == 0f) tertiaryColor else if (fade == 1f) primaryColor else ColorUtils.blendColors(tertiaryColor, primaryColor, fade)
            textView.setTextColor(color)
        }

        fun setText(title: CharSequence) {
            textView.text = title
        }
    }

    private class ImageTitleHolder(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_image) {
        private val textView: TextView = view.findViewById(R.id.sliding_image_text_view)
        private val imageView: FLMediaView = view.findViewById<FLMediaView>(R.id.sliding_image_image_view).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        private val primaryColor = ViewUtils.getColorFromAttr(context, R.attr.textPrimary)
        private val tertiaryColor = ViewUtils.getColorFromAttr(context, R.attr.textTertiary)

        override fun setFade(fade: Float) {
            val color = if (fade == 0f) tertiaryColor else if (fade == 1f) primaryColor else ColorUtils.blendColors(tertiaryColor, primaryColor, fade)
            textView.setTextColor(color)
            // Alpha runs from 0.25 when unselected to 1 when selected; fade 0.5 gives 0.625.
            imageView.orCreateImageView.alpha = 0.25f + fade * 0.75f
        }

        fun bind(title: CharSequence, image: Image) {
            ViewUtils.setText(textView, title)
            // The image load is tied to the image view through LifecycleBinder; each emitted
            // result re-checks whether an image is shown and switches between the text and the
            // image.
            LifecycleBinder.bind(
                ImageLoader.with(view.context).loadImage(image).loadInto(imageView),
                imageView
            ).doOnNext {
                // Fall back to the text title when no image could be shown
                if (imageView.hasNoImage()) {
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE
                } else {
                    textView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                }
            }.subscribe(EmptyConsumer())
        }
    }

    private class CompositeTitleHolder(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_composite_image_text) {
        private val textView: TextView = view.findViewById(R.id.sliding_composite_text_view)
        private val imageView: FLMediaView = view.findViewById<FLMediaView>(R.id.sliding_composite_image_view).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        private val primaryColor = ViewUtils.getColorFromAttr(context, R.attr.textPrimary)
        private val tertiaryColor = ViewUtils.getColorFromAttr(context, R.attr.textTertiary)

        override fun setFade(fade: Float) {
            val color = if (fade == 0f) tertiaryColor else if (fade == 1f) primaryColor else ColorUtils.blendColors(tertiaryColor, primaryColor, fade)
            textView.setTextColor(color)
            imageView.orCreateImageView.alpha = 0.25f + fade * 0.75f
        }

        /**
         * Unlike ImageTitleHolder, this loads the image's mediumURL string rather than the Image
         * object itself.
         */
        fun bind(title: CharSequence, image: Image) {
            textView.text = title
            LifecycleBinder.bind(
                ImageLoader.with(view.context).loadUrl(image.mediumURL).loadInto(imageView),
                imageView
            ).doOnNext {
                if (imageView.hasNoImage()) {
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE
                } else {
                    textView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                }
            }.subscribe(EmptyConsumer())
        }
    }

    /**
     * Supplies per-position data for the strip; positions run from 0 to getCount() - 1 and match
     * pager pages one to one.
     */
    interface Elements {
        fun getCount(): Int

        fun getTitle(position: Int): CharSequence

        fun getImage(position: Int): Image?

        fun getSecondaryImage(position: Int): Image?

        fun isFullWidth(position: Int): Boolean

        fun isSticky(position: Int): Boolean
    }

    fun getTitleView(position: Int): View {
        return titles[position].view
    }

    /**
     * Values at or below 0 slide the strip sideways at full size; values in (0, 1] fade the
     * background, scale and shift the strip, and move the underline; values above 1 change
     * nothing.
     */
    fun applyScrollProgress(scrollPosition: Float, finalScaleOnBoardCreatorPage: Float, finalTranslateXOnBoardCreatorPage: Float) {
        this.scrollPosition = scrollPosition
        this.scrollScale = finalScaleOnBoardCreatorPage
        this.scrollTranslateX = finalTranslateXOnBoardCreatorPage
        if (scrollPosition <= 0f) {
            background.alpha = 1f
            bottomLine.alpha = 1f
            with(scrollView) {
                scaleX = 1f
                scaleY = 1f
                // A negative scrollPosition moves the strip right; for example, -0.5 with a width
                // of 1000 gives translationX 500.
                translationX = -scrollPosition * width
                visibility = View.VISIBLE
            }
            underline.translationX = 0f
        } else if (0f < scrollPosition && scrollPosition <= 1f) {
            if (scrollPosition <= .5f) {
                // The background fades over the first half: scrollPosition 0.25 gives (0.5 - 0.25)
                // / 0.5 = 0.5 alpha, and 0.5 gives 0.
                val fade = (.5f - scrollPosition) / .5f
                background.alpha = fade
                bottomLine.alpha = fade
            } else if (background.alpha != 0f || bottomLine.alpha != 0f) {
                background.alpha = 0f
                bottomLine.alpha = 0f
            }
            with(scrollView) {
                val scale = StringUtils.lerp(scrollPosition, 1f, finalScaleOnBoardCreatorPage)
                pivotX = 0f
                scaleX = scale
                scaleY = scale
                translationX = scrollPosition * finalTranslateXOnBoardCreatorPage
                // Hidden once the progress is effectively complete, since a float may never reach
                // exactly 1.
                visibility = if (scrollPosition >= .999f) View.INVISIBLE else View.VISIBLE
            }
            // At scrollPosition 1 the underline has slid left by scrollDistance, the width of the
            // measured child plus one item gap.
            underline.translationX = -scrollPosition * scrollDistance
        }
    }

    fun getCurrentSelected(): View {
        return titles[currentPosition].view
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::viewPager.isInitialized) {
            updateOffset(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Reads the child at index count minus two; getChildAt returns null when the container has
        // fewer than two children, and the previous widths are then kept.
        val lastView = container.getChildAt(container.childCount - 2)
        if (lastView != null) {
            lastItemWidth = lastView.width.toFloat()
            scrollDistance = (lastItemWidth.toInt() + itemSpace).toFloat()
        }
        // Child positions and widths are only valid after layout, so the saved offset and scroll
        // progress are reapplied here.
        updateOffset(currentPosition, currentOffset)
        applyScrollProgress(scrollPosition, scrollScale, scrollTranslateX)
    }

    fun setElements(elements: Elements) {
        container.removeAllViews()
        // Text holders are pooled for reuse
        for (item in titles) {
            if (item is TextTitleHolder) {
                recycledViews.release(item.javaClass, item)
            }
        }
        titles.clear()
        scrollDistance = 0f
        // viewPager is lateinit, so calling setElements before setPager throws.
        val selected = viewPager.currentItem
        // For example, a 1080-pixel screen with a 40-pixel inner border allows full-width text
        // titles up to 1040 pixels.
        val maxTextWidth = ColorUtils.getScreenWidth() - borderInside
        val numTextDraw = elements.getCount()
        for (i in 0 until numTextDraw) {
            val title = elements.getTitle(i)
            val image = elements.getImage(i)
            val secondaryImage = elements.getSecondaryImage(i)
            val item: TitleItem
            val width: Int
            if (image != null) {
                item = ImageTitleHolder(context, container, titleClickListener).apply { bind(title, image) }
                // Image titles are as wide as the fixed image height times the aspect ratio;
                // height 60 and ratio 2.5 give 150.
                width = (imageHeight * image.aspectRatio()).toInt()
            } else if (secondaryImage != null) {
                item = CompositeTitleHolder(context, container, titleClickListener).apply { bind(title, secondaryImage) }
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                // A pooled text holder is reused when available; otherwise a new one is inflated.
                val textHolder = recycledViews.acquire(TextTitleHolder::class.java, TextTitleHolder::class.java)
                    ?: TextTitleHolder(context, container, titleClickListener)
                item = textHolder
                textHolder.setText(title)
                val textWidth = TextUtils2.measureTextWidth(textHolder.textView, title)
                // Text wider than the allowed maximum, or any title not marked full width, wraps
                // its content; a full-width title measuring 500 in the example above is stretched
                // to 1040.
                width = if (textWidth > maxTextWidth || !elements.isFullWidth(i)) {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    maxTextWidth
                }
            }
            val layoutParams = item.view.layoutParams as MarginLayoutParams
            layoutParams.width = width
            // Only the first title gets the leading border and every title but the last gets a
            // trailing gap, so spacing is symmetric at the ends.
            layoutParams.leftMargin = if (i == 0) borderInside else 0
            layoutParams.rightMargin = if (i == numTextDraw - 1) 0 else itemSpace
            item.view.layoutParams = layoutParams
            item.setFade((if (i == selected) 1f else 0f))
            container.addView(item.view)
            titles.add(item)
        }
        // Stored only after all views are built; updateOffset reads isFullWidth and isSticky from
        // it, so sticky and width rules apply from the next update on.
        this.elements = elements
    }

    private fun updateOffset(position: Int, positionOffset: Float) {
        currentPosition = position
        currentOffset = positionOffset
        val numTitles = container.childCount
        // Positions outside the built titles are still saved above but draw nothing.
        if (numTitles == 0 || position < 0 || position >= numTitles) {
            return
        }
        val left = container.getChildAt(position)
        var start = left.left - borderInside.toFloat()
        // This is null when position is the last title; it is only dereferenced inside the
        // following bounds check.
        val right = container.getChildAt(position + 1)
        var width = left.width.toFloat()
        if (position + 1 < numTitles) {
            start = StringUtils.lerp(positionOffset, start, (right.left - borderInside).toFloat())
            // A full-width next title uses the width read in onLayout instead of interpolating
            // toward its own width.
            width = if (elements.isFullWidth(position + 1)) {
                lastItemWidth
            } else {
                StringUtils.lerp(positionOffset, width, right.width.toFloat())
            }
        } else {
            width = lastItemWidth
        }
        scrollView.scrollTo(start.toInt(), 0)
        underline.apply {
            val measuredWidth = measuredWidth
            // Underline width is applied as a scale of its measured width; a target of 300 over a
            // measured 100 gives scaleX 3, and before measurement the scale stays 1.
            scaleX = if (measuredWidth == 0) 1f else width / measuredWidth
        }
        var i = 0
        // Only the current and next titles get nonzero fade; at position 2 with offset 0.3, title
        // 2 gets 0.7, title 3 gets 0.3, and sticky titles always stay at 0.
        titles.forEach { item ->
            val fade = when {
                elements.isSticky(i) -> 0f
                i == position -> 1f - positionOffset
                i == position + 1 -> positionOffset
                else -> 0f
            }
            item.setFade(fade)
            i += 1
        }
    }

    /**
     * A clicked title's index in the container is its page index; the pager is changed only when
     * that page is not already current.
     */
    private fun selectPageForView(view: View) {
        for (i in 0 until container.childCount) {
            if (view === container.getChildAt(i)) {
                if (viewPager.currentItem != i) {
                    viewPager.currentItem = i
                }
                break
            }
        }
    }

    fun setPager(pager: ViewPager) {
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageListener)
        }
        pager.addOnPageChangeListener(pageListener)
        viewPager = pager
    }

    /** Moves the titles and underline along with the pager. */
    private class PageChangeListener(private val layout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            layout.updateOffset(position, positionOffset)
        }

        /**
         * Selection and state changes need no handling because onPageScrolled already drives every
         * visual update.
         */
        override fun onPageSelected(position: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }
}
