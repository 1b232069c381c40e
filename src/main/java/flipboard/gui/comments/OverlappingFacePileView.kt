/*
 * Draws a horizontal row of up to 20 round avatars that overlap, each one shifted right by the
 * avatar size minus the overlap dimension. setFacePileList creates or reuses one FLMediaView per
 * face, loads each avatar with the current border color and hides any extra views. onMeasure then
 * hides the faces that do not fit the width, and onLayout places the rest from left to right.
 * Later children are drawn on top, so each face covers the right edge of the one before it.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.section.AttributionTextFormatter
import text.LazyValue

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : MarginAwareViewGroup(context, attrs) {
    var avatarSize by LazyValue { readAvatarSize() }
    private var avatarOverlap by LazyValue { readAvatarOverlap() }
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val borderThicknessPx by lazyViewDimenPixelSizeFinder(R.dimen.facepile_border_thickness)
    private var borderColor: Int = Color.WHITE
    private var faceList: List<Face> = emptyList()

    private val faceViews = mutableListOf<FLMediaView>()

    class Face(val displayName: String, val displayUrl: String?)

    /**
     * Only affects avatars loaded after this call, so call it before setFacePileList.
     */
    fun setFacePileBorderColor(borderColor: Int) {
        this.borderColor = borderColor
    }

    fun setFacePileList(list: List<Face>) {
        this.faceList = list
        // Views are never removed. The pool only grows, up to MAX_FACES, and surplus views are
        // hidden instead.
        val max = faceList.size.coerceAtMost(MAX_FACES)
        val needed = max - faceViews.size
        repeat(needed) {
            val view = FLMediaView(context)
            // The size is fixed when the view is created, using avatarSize as it is at that
            // moment.
            view.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            faceViews.add(view)
            addView(view)
        }
        faceViews.forEachIndexed { index, view ->
            if (index < max) {
                view.visibility = View.VISIBLE
                val face = faceList[index]
                AttributionTextFormatter.loadAvatar(context,
                        face.displayName,
                        face.displayUrl,
                        view.getOrCreateImageView(),
                        avatarSize,
                        borderThicknessPx,
                        borderColor)
            } else {
                view.visibility = View.GONE
            }
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        var left = paddingLeft
        val height = b - t - paddingBottom

        for (faceView in faceViews) {
            if (faceView.visibility != View.GONE) {
                MarginAwareViewGroup.layoutLeft(faceView, left, top, height, Gravity.CENTER)
                left += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val availableWidth = width - paddingLeft - paddingRight
        val max = availableWidth.coerceAtLeast(0)
        // Counts the faces that fit: the first takes a full avatar and each further one adds
        // avatarSpacing. Example: size 32 and overlap 8 give a spacing of 24, so 200 px available
        // gives (200 - 8) / 24 = 8 faces, and 32 + 7 * 24 = 200.
        val columns = (max - avatarOverlap) / avatarSpacing

        for ((index, view) in faceViews.withIndex()) {
            if (index >= columns) {
                // The view stays GONE until the next setFacePileList makes it visible again.
                view.visibility = View.GONE
            }
            if (view.visibility != View.GONE) {
                measureChildWithoutUsed(view, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val totalFaces = faceViews.count { it.visibility != View.GONE }.coerceAtMost(columns)
        // With no visible face, this comes to avatarOverlap plus padding.
        val measuredWidth = avatarSize + (avatarSpacing * (totalFaces - 1)) + paddingLeft + paddingRight
        val measuredHeight = avatarSize + paddingTop + paddingBottom
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    companion object {
        private const val MAX_FACES = 20

        private fun OverlappingFacePileView.readAvatarSize() = resources.getDimensionPixelSize(R.dimen.facepile_avatar_size)

        private fun OverlappingFacePileView.readAvatarOverlap() = resources.getDimensionPixelSize(R.dimen.facepile_overlap)
    }
}
