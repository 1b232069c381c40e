/*
 * An overlay with an arrow and a text label. setWillRefresh turns the arrow 180 degrees and swaps
 * between two replaceable string resources whenever the refresh state changes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

/** Page overlay that shows the refresh text and an arrow. */
class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var willRefresh: Boolean = false

    private val arrowView: View by bindView(R.id.pull_to_refresh_arrow)
    val textView: FLTextView by bindView(R.id.pull_to_refresh_text)
    /**
     * Replacing either id has no effect until the next state change, because setText only runs in
     * setWillRefresh.
     */
    var stateNotOverFlipTextId: Int = R.string.flip_down_to_refresh
    var stateOverFlipTextId: Int = R.string.release_to_refresh

    fun setWillRefresh(willRefresh: Boolean) {
        // rotationBy is relative, so ignoring repeated values keeps the arrow from turning past
        // its two positions.
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
