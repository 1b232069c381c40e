package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of a group's member lists. Swiping between the lists can be turned off, leaving the
 * tabs as the way to change page.
 */
class GroupMemberViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var disableSwipe = false

    fun setDisableSwipe(disableSwipe: Boolean) {
        this.disableSwipe = disableSwipe
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onTouchEvent(ev)
}
