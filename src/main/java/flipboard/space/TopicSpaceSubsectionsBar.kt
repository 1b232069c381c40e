/*
 * Hosts the subsections list and a divider, and wires the adapter and the edge spacing when it is
 * built. setSubsections loads the links, turns the initial id into an index and restores a saved
 * scroll state. The same holder object receives the layout manager's state again on detach, so the
 * position can be restored later. Touches that begin in the bar turn off the host activity's
 * swipe, and the visibility property shows or hides the list, the divider and the bar together.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R

class TopicSpaceSubsectionsBar : ConstraintLayout {
    private val adapter = SubsectionAdapter()
    private val divider: View
    private val recyclerView: RecyclerView
    private var subsectionBarVisible = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
        divider = findViewById(R.id.topic_space_subsections_bar_recyclerview_div)
        recyclerView = findViewById<RecyclerView>(R.id.topic_space_subsections_bar_recyclerview).apply {
            adapter = this@TopicSpaceSubsectionsBar.adapter
            addItemDecoration(SpacingItemDecoration(this, this@TopicSpaceSubsectionsBar))
        }
    }

    /**
     * Kept so onDetachedFromWindow writes into the same holder that setSubsections restored from.
     */
    private var barState: TopicSpaceController.ParcelHolder? = null

    fun setSubsections(
        subsections: List<ValidSectionLink>,
        initialSelectedSubsectionId: String?,
        subsectionsBarState: TopicSpaceController.ParcelHolder?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        adapter.updateSubsections(
            subsections,
            subsections.indexOfFirst { it.remoteId == initialSelectedSubsectionId },
            onUserSelectedSubsection
        )
        barState = subsectionsBarState

        // A null holder or a null saved state leaves the scroll position untouched.
        subsectionsBarState?.state?.let {
            (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it)
        }
    }

    private class SpacingItemDecoration(view: RecyclerView, val topicSpaceSubsectionsBarView: TopicSpaceSubsectionsBar) : RecyclerView.ItemDecoration() {
        private val spacingHalf = view.resources.getDimensionPixelSize(R.dimen.spacing_12) / 2
        /**
         * The end gap is the inside border minus half of spacing_12. For example, a 16px border
         * with 12px spacing gives 16 − 6 = 10px.
         */
        private val spacingRest =
            view.resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) -
                    spacingHalf

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            parent.getChildAdapterPosition(view).let {
                // With a single item, position 0 matches only the first branch, so it gets the
                // start gap and no end gap.
                when (it) {
                    0 -> outRect.set(spacingRest, 0, 0, 0) // Offset the start of the list
                    topicSpaceSubsectionsBarView.adapter.subsections.lastIndex ->
                        outRect.set(0, 0, spacingRest, 0) // Offset the end of the list
                }
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the start of a gesture turns off swipe, and only when the context is a
        // FlipboardActivity. The event is always passed on to super.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.setSwipeEnabled(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // Nothing is saved when setSubsections supplied no holder.
        barState?.state = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    fun setShowUnderline(showUnderline: Boolean) = adapter.setShowUnderline(showUnderline)

    /**
     * The getter returns the stored flag, not the views' actual visibility.
     */
    var isSubsectionBarVisible: Boolean get() = subsectionBarVisible
    set(value) {
        recyclerView.visibility = if (value) VISIBLE else GONE
        divider.visibility = if (value) VISIBLE else GONE

        // Only show view group if one of its children are visible.
        visibility = if (value) VISIBLE else GONE

        subsectionBarVisible = value
    }
}
