/*
 * Shows a full-window popup that dims the screen and places a content bubble, with an arrow,
 * beside an anchor view. When the anchor is touchable, it also cuts a circular hole over the
 * anchor and passes touches through to it. The constructor inflates the content and wraps it in a
 * PopoverLayout. On every measure pass, PopoverLayout finds the anchor's position and picks a
 * side, which onLayout then uses to place the arrow and content. show() saves and clears the
 * anchor's long-click and tooltip state, registers for back presses and subscribes to feature-flag
 * changes. dismiss() undoes all of this and notifies onDismissListener.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.ColorInt

import ads2.AppRestarter
import ads2.getFlipboardActivity

import flipboard.activities.FlipboardActivity

import flipboard.core.R

import reactive.bind

import text.FeatureFlags
import text.clamp
import text.getRelativeLocation
import text.getStatusBarHeight
import text.isInside
import text.observeOnMain
import text.unwrapContext

import app.prefs.ViewUtils.getColor
import app.prefs.ViewUtils.getThemeColor
import app.prefs.setOptionalText

/**
 * hintText fills the hint TextView and closeText goes to the action TextView. darkeningPaintColor,
 * when non-null, replaces the transparent background with a dim fill. onAnchorClick runs after
 * dismiss() when a touch is released over a touchable anchor.
 */
class PopoverWindow(
        context: Context,
        private val anchorView: View,
        private val orientation: Orientation,
        private val isAnchorViewTouchable: Boolean = true,
        darkeningPaintColor: Int? = null,
        hintText: String,
        closeText: String? = null,
        useHintStyle: Boolean,
        private val onDismissListener: (() -> Unit)? = null,
        private val onAnchorClick: ((PopoverWindow) -> Unit)? = null) : PopupWindow(context), FlipboardActivity.OnBackPressedListener {

    /**
     * VERTICAL places the content above or below the anchor, and HORIZONTAL places it to the left
     * or right.
     */
    enum class Orientation {
        VERTICAL,
        HORIZONTAL
    }

    private val popoverContentView: View =  if (useHintStyle) View.inflate(context, R.layout.popover_content_hint, null) else View.inflate(context, R.layout.popover_content, null)
    /**
     * The arrow color is taken from a different theme attribute for each of the two content
     * layouts, so the arrow matches the bubble it points from.
     */
    private val arrowColor = if (useHintStyle) getThemeColor(context, R.attr.surfacePrimaryReverseWithEmphasis) else getThemeColor(context, R.attr.surfaceSecondary)

    private val layout = PopoverLayout(context, popoverContentView, arrowColor)

    /**
     * When true, a release inside the content dismisses the popup, and touches inside the content
     * are consumed instead of passed on.
     */
    var closeOnTap: Boolean = false

    /**
     * Holds the anchor's values captured by show() and written back by dismiss(); this is only
     * done when isAnchorViewTouchable.
     */
    private var savedLongClickable = true
    private var savedTooltipText: CharSequence? = null

    init {
        darkeningPaintColor?.let {
            layout.setFillColor(it)
        }

        animationStyle = R.style.FLPopover
        setBackgroundDrawable(null)
        // Matching the parent makes the layout cover the whole window, so it can dim everything
        // and receive taps outside the bubble.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = layout
        // PopoverLayout.onTouchEvent reads this flag, so any touch outside both the anchor and the
        // content dismisses the popup.
        isOutsideTouchable = true

        popoverContentView.findViewById<TextView>(R.id.popover_content_hint).text = hintText

        val action = popoverContentView.findViewById<TextView>(R.id.popover_content_action)
        action.setOptionalText(closeText)
        action.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Resolves string resources before delegating. closeText is only looked up when it is
     * non-null, so a null passes through unchanged.
     */
    constructor(
            context: Context,
            anchorView: View,
            orientation: Orientation,
            isAnchorViewTouchable: Boolean = true,
            darkeningPaintColor: Int? = null,
            hintText: Int,
            closeText: Int? = null,
            useHintStyle: Boolean,
            onDismissListener: (() -> Unit)? = null,
            onAnchorClick: ((PopoverWindow) -> Unit)? = null) : this(
            context,
            anchorView,
            orientation,
            isAnchorViewTouchable,
            darkeningPaintColor,
            context.getString(hintText),
            closeText?.let { context.getString(closeText) },
            useHintStyle,
            onDismissListener,
            onAnchorClick)

    /** A hint-style popover showing the string [messageRes]; a tap anywhere closes it when [closeOnTap]. */
    constructor(context: Context, anchorView: View, orientation: Orientation, messageRes: Int, closeOnTap: Boolean) :
            this(context, anchorView, orientation, hintText = messageRes, useHintStyle = true) {
        // This is assigned after delegation, because the primary constructor leaves closeOnTap
        // false.
        this.closeOnTap = closeOnTap
    }


    /**
     * Fills the popup window. It dims the background, lays out the arrow and content relative to
     * the anchor, and routes touches.
     */
    private inner class PopoverLayout(context: Context, private val contentView: View, arrowFillColor: Int) : FrameLayout(context) {
        private val arrow = TriangleView(context)
        /**
         * Holds the anchor's rectangle in this layout's coordinates. It is recomputed on every
         * onMeasure, and onLayout, dispatchDraw and onTouchEvent all read it.
         */
        private val anchorBounds = Rect()
        private val anchorLocation = IntArray(2)

        /**
         * Starts transparent, so nothing is dimmed unless setFillColor is called.
         */
        private var backgroundColor = getColor(context, android.R.color.transparent)
        private val backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = backgroundColor
        }

        /**
         * Set true when a touch goes down inside the anchor, so a later MOVE or UP is forwarded
         * only for a touch that began there.
         */
        private var pressed = false

        // Cuts a hole in the dimmed background over the anchor view
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        /**
         * Written by onMeasure and read by onLayout, so layout relies on a measure pass having run
         * first.
         */
        private var arrowAbove = false
        private var arrowOnLeft = false

        init {
            addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))

            arrow.setColor(arrowFillColor)
            arrow.setDimensions(context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base), context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height))
            addView(arrow)
        }

        fun setFillColor(@ColorInt color: Int) {
            backgroundPaint.color = color
            backgroundColor = color
        }

        /**
         * The dim rectangle is drawn first, then a CLEAR circle centered on the anchor with a
         * radius of half the anchor's width, and finally the children on top. For example, an
         * 80-pixel-wide anchor gets a 40-pixel-radius hole.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            if (isAnchorViewTouchable) {
                canvas.drawCircle(anchorBounds.exactCenterX(), anchorBounds.exactCenterY(), anchorBounds.width() / 2f, clearPaint)
            }

            super.dispatchDraw(canvas)
        }

        /**
         * The arrow is centered on the anchor along the cross axis, and the content sits beyond
         * the arrow. Only the cross axis is clamped to the layout. Example (VERTICAL): anchor left
         * 100 and width 80, arrow width 20 gives arrowLeft 130. Content width 300 gives 100 + (80
         * - 300) / 2 = -10, which is clamped to 0.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int

            if (orientation == Orientation.VERTICAL) {
                arrowLeft = anchorBounds.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                arrowTop = if (arrowAbove) anchorBounds.top - arrow.measuredHeight else anchorBounds.bottom
                contentLeft = clamp(anchorBounds.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2, 0, right - left - contentView.measuredWidth)
                contentTop = if (arrowAbove) anchorBounds.top - contentView.measuredHeight - arrow.measuredHeight else anchorBounds.bottom + arrow.measuredHeight
            } else {
                arrowLeft = if (arrowOnLeft) anchorBounds.left - arrow.measuredWidth else anchorBounds.right
                arrowTop = anchorBounds.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                contentLeft = if (arrowOnLeft) anchorBounds.left - contentView.measuredWidth - arrow.measuredWidth else anchorBounds.right + arrow.measuredWidth
                contentTop = clamp(anchorBounds.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2, 0, bottom - top - contentView.measuredHeight)
            }

            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.measuredWidth, arrowTop + arrow.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }

        /**
         * The arrow is measured first because its measured size is subtracted from the space left
         * for the content.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            arrow.measure(widthMeasureSpec, heightMeasureSpec)

            getRelativeLocation(anchorView, this, anchorLocation)
            // getRelativeLocation fills anchorLocation with the anchor's offset inside this
            // layout, and the anchor's width and height complete the rectangle.
            anchorBounds.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width, anchorLocation[1] + anchorView.height)

            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val height = View.MeasureSpec.getSize(heightMeasureSpec)

            val maxContentWidth: Int
            val maxContentHeight: Int

            if (orientation == Orientation.VERTICAL) {
                // The content goes on the side with more room. Example: layout height 2000, anchor
                // top 1500 and height 100 gives a center of 1550, which is at least 1000. So the
                // content goes above, the arrow points DOWN, and maxContentHeight is 1500 minus
                // the arrow height minus the status bar height.
                arrowAbove = anchorBounds.top + anchorView.height / 2 >= height/ 2

                if (arrowAbove) {
                    maxContentWidth = Math.min(width, resources.getDimensionPixelSize(R.dimen.popover_max_width))
                    maxContentHeight = anchorBounds.top - arrow.measuredHeight - getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.PointDirection.DOWN)
                } else {
                    maxContentWidth = Math.min(width, resources.getDimensionPixelSize(R.dimen.popover_max_width))
                    maxContentHeight = height - anchorBounds.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.PointDirection.UP)
                }
            } else {
                // This has the same rule as the vertical case, using the horizontal center. An
                // anchor in the right half puts the content to its left, with the arrow pointing
                // RIGHT.
                arrowOnLeft = anchorBounds.left + anchorView.width / 2 >= width / 2

                if (arrowOnLeft) {
                    maxContentWidth = anchorBounds.left - arrow.measuredWidth
                    // In the horizontal case, the content height is capped by the same
                    // popover_max_width dimension that caps width in the vertical case.
                    maxContentHeight = Math.min(height - getStatusBarHeight(context), resources.getDimensionPixelSize(R.dimen.popover_max_width))
                    arrow.setPointDirection(TriangleView.PointDirection.RIGHT)
                } else {
                    maxContentWidth = width - anchorBounds.right - arrow.measuredWidth
                    maxContentHeight = Math.min(height - getStatusBarHeight(context), resources.getDimensionPixelSize(R.dimen.popover_max_width))
                    arrow.setPointDirection(TriangleView.PointDirection.LEFT)
                }
            }

            // AT_MOST lets the content wrap its text while staying within the space on the chosen
            // side.
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(maxContentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST)
            )

            // The layout always takes the full size it is offered, matching the MATCH_PARENT
            // popup.
            setMeasuredDimension(width, height)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Touch coordinates and anchorBounds are both in this layout's frame, so they can be
            // compared directly.
            val insideAnchor = isInside(event, anchorBounds)
            // Forward touches to the anchor so it can show its pressed state
            if (isAnchorViewTouchable) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (insideAnchor) {
                            pressed = true
                            // The event is copied before being passed to the anchor, and the copy
                            // is recycled after use.
                            val anchorEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (pressed && !insideAnchor) {
                            pressed = false
                            val anchorEvent = MotionEvent.obtain(event)
                            // When the finger leaves the anchor, the anchor gets a CANCEL so it
                            // can drop its pressed state.
                            anchorEvent.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        if (pressed) {
                            pressed = false
                            val anchorEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }
                }
            }

            // Touches over a touchable anchor are always consumed, and dismissal plus
            // onAnchorClick happen only on UP. Touches in the content are consumed only with
            // closeOnTap. Anything else dismisses at once, even on DOWN.
            return when {
                isAnchorViewTouchable && insideAnchor -> {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                        onAnchorClick?.invoke(this@PopoverWindow)
                    }
                    true
                }
                isInside(event, contentView) -> {
                    if (closeOnTap) {
                        if (event.action == MotionEvent.ACTION_UP) {
                            dismiss()
                        }
                        true
                    } else {
                        false
                    }
                }
                isOutsideTouchable -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Back-press hook. It returns true, meaning the press was handled, only when the popup was
     * showing and has now been dismissed.
     */
    override fun dismissIfShowing(): Boolean {
        val wasShowing = isShowing
        if (wasShowing) {
            dismiss()
        }
        return wasShowing
    }

    /**
     * This does not check isShowing. Each call restores the anchor, unregisters the back listener
     * and invokes onDismissListener. Focus is turned off before super.dismiss() closes the window.
     */
    override fun dismiss() {
        AppRestarter.log("PopoverWindow:dismiss")

        // The restore is guarded by the same condition show() used to save, so the values are only
        // written back when show() changed them.
        if (isAnchorViewTouchable) {
            anchorView.isLongClickable = savedLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltipText
            }
        }

        isFocusable = false
        super.dismiss()

        // unwrapContext is used to reach the activity from the anchor's context, because only a
        // FlipboardActivity keeps back-press listeners.
        val activity = anchorView.context.unwrapContext()
        if (activity is FlipboardActivity) {
            activity.removeOnBackPressedListener(this)
        }

        onDismissListener?.invoke()
    }

    /**
     * Does nothing if the hosting activity is finishing. Long-click, and on API 26 and later the
     * tooltip, are switched off on a touchable anchor for as long as the popup is up.
     */
    fun show() {
        val activity = anchorView.context.unwrapContext()
        if (activity is Activity && activity.isFinishing) {
            return
        }
        AppRestarter.log("PopoverWindow:show")
        if (isAnchorViewTouchable) {
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }

        // With MATCH_PARENT size, NO_GRAVITY and a (0, 0) offset, the popup covers the window.
        // PopoverLayout positions the bubble itself.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        if (activity is FlipboardActivity) {
            activity.addOnBackPressedListener(this)
        }
        // Any FeatureFlags Changed message closes the popup, unless the layout's activity is
        // already finishing.
        FeatureFlags.events().observeOnMain().bind(layout).doOnNext {
            if (it is FeatureFlags.Message.Changed) {
                if (!layout.getFlipboardActivity().isFinishing) {
                    dismiss()
                }
            }
        }.subscribe()
    }
}
