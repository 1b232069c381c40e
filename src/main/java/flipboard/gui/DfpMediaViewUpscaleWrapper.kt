package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Wraps a single child view and scales it up by 1.44 from its top left corner.
 */
class DfpMediaViewUpscaleWrapper : FrameLayout {

    /**
     * Measuring before a child is added throws, because this is still uninitialized.
     */
    lateinit var child: View

    companion object {
        /**
         * Divides by the child's scale so the child measures at its unscaled size
         */
        private fun divideByScale(size: Int) = (size / 1.44f).toInt()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     *  We compensate the size of the view to compensate for it being scaled up, so it measures like the internal child
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val child = this.child

        val compensatedWidth = divideByScale(widthSize)
        val compensatedHeight = divideByScale(heightSize)
        child.measure(
            MeasureSpec.makeMeasureSpec(
                compensatedWidth,
                MeasureSpec.getMode(widthMeasureSpec)
            ),
            MeasureSpec.makeMeasureSpec(
                compensatedHeight,
                MeasureSpec.getMode(heightMeasureSpec)
            )
        )

        // The wrapper takes the full spec size, not the child's measured size.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onViewAdded(child: View) {
        // onViewAdded runs after the child is attached, so a count above 1 means a second child.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }

        this.child = child

        // A pivot of 0,0 makes the scale grow right and down from the top left corner.
        this.child.pivotX = 0f
        this.child.pivotY = 0f
        this.child.scaleX = 1.44f
        this.child.scaleY = 1.44f
    }
}
