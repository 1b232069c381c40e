/*
 * A button-like view group that inflates an icon, a label and a loading group, and measures and
 * positions them itself. Styled attributes are read once, at construction, into tint, feedback and
 * layout settings. A background assigned by callers is kept unwrapped. updateBackground rebuilds
 * the drawn background from it, optionally tinted and always overlaid with the touch-feedback
 * color, whenever the background or its tint changes. showLoading and showContent swap between the
 * loading group and the content, and onMeasure sizes the view from whichever of them is visible.
 * The centerIconAndTextTogether setting switches both measuring and layout between two
 * arrangements.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import flipboard.core.R
import flipboard.service.FlipboardManager
import graphics.DrawableUtils
import app.prefs.ViewUtils

class IconButton(context: Context, attrs: AttributeSet) : MarginAwareViewGroup(context, attrs) {

    private val iconImageView: ImageView by bindView(R.id.icon_button_icon)
    private val textView: TextView by bindView(R.id.icon_button_text)
    private val loadingViewGroup: View by bindView(R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar by bindView(R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView by bindView(R.id.icon_button_loading_text)

    /**
     * This holds the drawable exactly as the caller passed it. getBackground returns it, not the
     * wrapped drawable that is actually drawn.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * Color.TRANSPARENT is used as "no tint", so a fully transparent tint can never be applied.
     */
    private var backgroundTint = Color.TRANSPARENT
    private var iconTint = Color.TRANSPARENT
    /**
     * This default can be overridden by the touchFeedbackColor attribute in applyAttributes.
     */
    private var touchFeedbackColor: Int = ViewUtils.contextColor(context, R.color.rich_item_white_pressed_color)
    private var centerIconAndTextTogether: Boolean = false

    override fun getBackground() = backgroundDrawable

    override fun setBackground(background: Drawable?) {
        // The identity check skips re-wrapping when the same drawable is set again.
        if (backgroundDrawable !== background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    private fun updateBackground() {
        val background = backgroundDrawable
        if (background == null) {
            super.setBackground(null)
            return
        }
        val tinted = if (backgroundTint != Color.TRANSPARENT) {
            ViewUtils.tintDrawable(background, backgroundTint)
        } else {
            background
        }
        // The feedback overlay is applied whether or not a tint is set, so every non-null
        // background gets touch feedback.
        super.setBackground(DrawableUtils.tintDrawable(tinted, touchFeedbackColor))
    }

    fun setBackgroundTintColor(@ColorInt tintColor: Int) {
        if (backgroundTint != tintColor) {
            backgroundTint = tintColor
            updateBackground()
        }
    }

    fun setCenterIconAndTextTogether(centered: Boolean) {
        if (centerIconAndTextTogether != centered) {
            centerIconAndTextTogether = centered
            requestLayout()
        }
    }

    /**
     * All coordinates are relative to this view, which is why r - l and b - t are used rather than
     * the raw edges.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childLeft = paddingLeft
        val childRight = r - l - paddingRight
        val childTop = paddingTop
        val childBottom = b - t - paddingBottom

        // Layout the text centered vertically.
        if (centerIconAndTextTogether) {
            // This is half the horizontal space left after the icon and the text, with their
            // margins, so the pair sits centered. For example, with 200px of content width, a 24px
            // icon and 76px of text, 100px are left and the icon starts 50px in.
            val measuredWidth = (childRight - childLeft -
                    (MarginAwareViewGroup.getMarginWidth(iconImageView) + MarginAwareViewGroup.getMarginWidth(textView))) / 2
            val iconRight = MarginAwareViewGroup.layoutAtLeft(iconImageView, childLeft + measuredWidth, childTop,
                    childBottom, Gravity.CENTER_VERTICAL) + measuredWidth + childLeft
            MarginAwareViewGroup.layoutAtLeft(textView, iconRight, childTop, childBottom, Gravity.CENTER_VERTICAL)
        } else {
            // Layout the icon centered vertically on the left.
            MarginAwareViewGroup.layoutAtLeft(iconImageView, childLeft, childTop, childBottom, Gravity.CENTER_VERTICAL)
            // The text is centered across the full content width while the icon stays at the left
            // edge. onMeasure reserves the icon's width on both sides so that the centered text
            // does not overlap the icon.
            MarginAwareViewGroup.layoutCentered(textView, childLeft, childTop, childRight, childBottom)
        }

        // The loading group is always centered over the whole content area, whichever layout mode
        // is in use.
        MarginAwareViewGroup.layoutCentered(loadingViewGroup, childLeft, childTop, childRight, childBottom)
    }

    /**
     * The icon is measured first because its margin width is the space the text must leave free:
     * once in the centered mode, and twice otherwise so that the text can be centered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithoutUsed(iconImageView, widthMeasureSpec, heightMeasureSpec)
        val horizontalSpace = MarginAwareViewGroup.getMarginWidth(iconImageView)

        measureChildWithMargins(textView, widthMeasureSpec, horizontalSpace * if (centerIconAndTextTogether) 1 else 2, heightMeasureSpec, 0)
        measureChildWithoutUsed(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // While loading, the width depends only on the loading group, so the button can change
        // size between states. Otherwise, with a 30px icon, 100px of text and 8px padding on each
        // side, the width is 30*2 + 100 + 16 = 176, or 146 in the centered mode.
        val width = (if (loadingViewGroup.visibility == View.VISIBLE) {
            MarginAwareViewGroup.getMarginWidth(loadingViewGroup)
        } else {
            horizontalSpace * (if (centerIconAndTextTogether) 1 else 2) + MarginAwareViewGroup.getMarginWidth(textView)
        }) + paddingLeft + paddingRight

        val childHeight = (if (loadingViewGroup.visibility == View.VISIBLE) {
            MarginAwareViewGroup.getMarginHeight(loadingViewGroup)
        } else {
            // Use the maximum of the two child heights for the actual height.
            Math.max(MarginAwareViewGroup.getMarginHeight(iconImageView), MarginAwareViewGroup.getMarginHeight(textView))
        }) + paddingTop + paddingBottom

        // resolveSize caps the desired size to AT_MOST limits and yields to EXACTLY specs.
        val w = View.resolveSize(width, widthMeasureSpec)
        val h = View.resolveSize(childHeight, heightMeasureSpec)

        setMeasuredDimension(w, h)
    }

    /**
     * The order matters: removeSidePadding zeroes the icon's left margin and the text's right
     * margin before drawablePadding sets the icon's right margin. iconTint is read before setIcon
     * so that the tint applies to the first icon.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)

        backgroundTint = styledAttrs.getColor(R.styleable.IconButton_backgroundTint, backgroundTint)
        iconTint = styledAttrs.getColor(R.styleable.IconButton_iconTint, iconTint)
        touchFeedbackColor = styledAttrs.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
        centerIconAndTextTogether = styledAttrs.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)

        if (styledAttrs.getBoolean(R.styleable.IconButton_removeSidePadding, false)) {
            (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).let {
                it.leftMargin = 0
                iconImageView.layoutParams = it
            }
            (textView.layoutParams as ViewGroup.MarginLayoutParams).let {
                it.rightMargin = 0
                textView.layoutParams = it
            }
        }

        // Set layout params, translate from dp to pixels.
        (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).let {
            it.rightMargin = styledAttrs.getDimensionPixelSize(R.styleable.IconButton_android_drawablePadding, it.rightMargin)
            it.width = styledAttrs.getDimensionPixelSize(R.styleable.IconButton_iconWidth, it.width)
            it.height = styledAttrs.getDimensionPixelSize(R.styleable.IconButton_iconHeight, it.height)
            iconImageView.layoutParams = it
        }

        textView.isAllCaps = styledAttrs.getBoolean(R.styleable.IconButton_android_textAllCaps, false)
        setIcon(styledAttrs.getDrawable(R.styleable.IconButton_android_src))
        setText(styledAttrs.getString(R.styleable.IconButton_android_text))

        if (!isInEditMode) {
            // The font lookup is skipped in the layout editor, and "normal" is used when no
            // fontweight is given.
            textView.typeface = FlipboardManager.instance.getFontByName(styledAttrs.getString(R.styleable.IconButton_fontweight)
                    ?: "normal")
        }

        setTextColor(styledAttrs.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))

        // The same pixel size is applied to both texts and used as the spinner's width and height,
        // so a 14px text gets a 14x14 spinner.
        val textSize = styledAttrs.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        val textSizeInt = textSize.toInt()
        loadingIndicatorView.layoutParams.width = textSizeInt
        loadingIndicatorView.layoutParams.height = textSizeInt

        styledAttrs.recycle()

        // This applies any backgroundTint read above to the background that is already stored.
        updateBackground()
    }

    /**
     * The color filter is added only when iconTint is set, and it is never cleared. A null
     * drawable hides the icon.
     */
    fun setIcon(iconDrawable: Drawable?) {
        iconImageView.setImageDrawable(iconDrawable)
        if (iconTint != Color.TRANSPARENT) {
            iconImageView.colorFilter = DrawableUtils.colorFilterFor(iconTint)
        }
        iconImageView.visibility = if (iconDrawable == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(@StringRes stringResId: Int) {
        textView.setText(stringResId)
    }

    /**
     * The loading text and the spinner follow the label color, which also replaces the white tint
     * set in init.
     */
    fun setTextColor(@ColorInt color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        ViewUtils.tintDrawable(loadingIndicatorView.indeterminateDrawable, color)
    }


    /**
     * The icon's visibility depends on whether it has a drawable, so a button without an icon
     * stays without one after loading.
     */
    fun showContent() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = if (iconImageView.drawable == null) View.GONE else View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    fun hideLoading() = showContent()

    fun startLoading(loadingText: CharSequence?) = showLoading(loadingText)

    fun stopLoading() = showContent()

    fun showLoading(loadingText: CharSequence?) {
        // The button cannot be clicked while it shows the loading state.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        ViewUtils.setTextOrHide(loadingTextView, loadingText)
    }

    /**
     * This init block follows all the property initializers, so the defaults already exist when
     * applyAttributes overwrites them. The layout must be inflated before the bound child views
     * are used.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        ViewUtils.tintDrawable(loadingIndicatorView.indeterminateDrawable, ViewUtils.contextColor(context, R.color.white))
        applyAttributes(attrs)
    }
}
