package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Pages through a list of items side by side. The views come from a [CarouselViewAdapter]; an
 * indicator at the top (the header) shows which page is on screen.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Builds the view of each item of the carousel. */
    interface CarouselViewAdapter<T> {
        fun getItemViewType(item: T, position: Int): Int
        fun createItemView(item: T, position: Int, convertView: View?, parent: ViewGroup): View
    }

    var viewAdapter: CarouselViewAdapter<*>? = null

    private val viewPager = ViewPager(context)
    private val indicatorView = CarouselIndicatorView(context, context.getString(R.string.line), this)
    private val views = HashMap<Int, View>()
    private var items: List<*> = emptyList<Any>()
    private var dirty = false
    private var section: Section? = null
    private var item: FeedItem? = null

    /** The number of pages. */
    val viewCount: Int
        get() = items.size

    /** The height of the header (the page indicator) the pages lay their content out below. */
    val headerHeight: Int
        get() = indicatorView.measuredHeight

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        @Suppress("UNCHECKED_CAST")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val adapter = viewAdapter as CarouselViewAdapter<Any?>
            val view = adapter.createItemView(items[position], position, null, container)
            views[position] = view
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            if (views[position] === obj) {
                views.remove(position)
            }
        }

        // A dirty carousel has every page built again.
        override fun getItemPosition(obj: Any): Int = if (dirty) POSITION_NONE else POSITION_UNCHANGED
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicatorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicatorView.setScrollPosition(position, positionOffset)
            }
        })
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        viewPager.addOnPageChangeListener(listener)
    }

    /** Shows [items], one page each, from the first. */
    fun setItems(items: List<*>) {
        this.items = items
        views.clear()
        indicatorView.setIndicatorCount(items.size)
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = 0
    }

    /** The view of the page at [position], when it is built. */
    fun getViewAt(position: Int): View? = views[position]

    /** Whether the page at [position] is the one on screen. */
    fun isPageSelected(position: Int): Boolean = position == viewPager.currentItem

    /** The section and item the carousel shows. */
    fun bindSection(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
    }

    /** Builds every page now, so the ad pages of the carousel are ready before they are reached. */
    fun prepareAd() {
        viewPager.offscreenPageLimit = maxOf(1, items.size)
    }

    /** Hints that more pages follow by nudging the first page aside and back, once the pages are laid out. */
    fun showArrowHint() {
        viewPager.doOnLayout {
            if (items.size > 1 && viewPager.beginFakeDrag()) {
                viewPager.fakeDragBy(-width / 10f)
                viewPager.endFakeDrag()
                viewPager.setCurrentItem(0, true)
            }
        }
    }

    /** Marks the pages to be built again ([dirty]) and rebuilds them. */
    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
        if (dirty) {
            pagerAdapter.notifyDataSetChanged()
            this.dirty = false
        }
    }
}
