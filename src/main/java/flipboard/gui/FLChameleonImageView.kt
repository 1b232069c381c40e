/*
 * Tints its drawable with a color filter chosen from the view's drawable state, so it can look
 * different when pressed, checked, or both. Colors come from XML attributes or the setters, all of
 * which end in updateColorState, which either clears the tint, applies one fixed tint, or builds a
 * ColorStateList; drawableStateChanged then picks the tint for the current state. Pressed colors
 * that were not given are derived by darkening.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import app.prefs.ViewUtils
import text.ColorUtils2

/**
 * An ImageView that changes its color when checked/pressed
 */
open class FLChameleonImageView : AppCompatImageView, Checkable {
    private var singleState = false
    private var checked = false
    private var colorStateList: ColorStateList? = null
    /**
     * The has* flags record whether a color was supplied; a false flag makes updateColorState
     * clear the tint or derive the color.
     */
    private var hasDefaultColor = false
    private var hasPressedColor = false
    private var hasCheckedPressedColor = false

    /**
     * Fallbacks used when no attribute or setter supplies a color.
     */
    private var defaultColor = Color.GRAY
    private var pressedColor = Color.DKGRAY
    private var checkedColor = Color.GRAY
    private var checkedPressedColor = Color.DKGRAY

    constructor(context: Context) : super(context) {
        updateColorState()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updateColorState()
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )
    }

    private fun updateColorState() {
        // Without a default color no tint is applied at all, even if other colors were set.
        if (!hasDefaultColor) {
            reset()
            return
        }
        // Single-state mode ignores pressed and checked and keeps one fixed tint, which
        // drawableStateChanged leaves alone.
        if (singleState) {
            colorFilter = ColorUtils2.createColorFilter(defaultColor)
            return
        }
        if (!hasPressedColor) {
            pressedColor = ColorUtils2.darken(defaultColor, 0.67f)
            hasPressedColor = true
        }
        if (!hasCheckedPressedColor) {
            checkedPressedColor = ColorUtils2.darken(checkedColor, 0.67f)
            hasCheckedPressedColor = true
        }
        // The first matching entry wins, so checked-and-pressed must precede checked and pressed,
        // and the empty set last catches every other state.
        colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor)
        )
        // Triggers drawableStateChanged so the new list is applied straight away.
        refreshDrawableState()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(
                attrs,
                R.styleable.FLChameleonImageView,
                0,
                0
            ).apply {
                singleState =
                    getBoolean(R.styleable.FLChameleonImageView_singleState, false)

                if (hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                    defaultColor = getColor(
                        R.styleable.FLChameleonImageView_defaultColor,
                        defaultColor
                    )
                    hasDefaultColor = true
                }
                if (hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                    pressedColor = getColor(
                        R.styleable.FLChameleonImageView_pressedColor,
                        pressedColor
                    )
                    hasPressedColor = true
                }

                // Read after defaultColor so an absent checked color falls back to the default
                // just parsed.
                checkedColor =
                    getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)

                if (hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                    checkedPressedColor = getColor(
                        R.styleable.FLChameleonImageView_checkedPressedColor,
                        checkedPressedColor
                    )
                    hasCheckedPressedColor = true
                }
                recycle()
            }
        }
    }

    /**
     * Also stops state-driven tinting, since drawableStateChanged skips a null list; the stored
     * colors are kept.
     */
    fun reset() {
        colorStateList = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val colorStateList = this.colorStateList
        // In single-state mode the fixed filter set by updateColorState is kept.
        if (!singleState && colorStateList != null) {
            colorFilter = ColorUtils2.createColorFilter(
                colorStateList.getColorForState(drawableState, defaultColor)
            )
        }
    }

    /**
     * Checked colors copy the given ones, so checking the view does not change its look.
     */
    fun setColors(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        checkedPressedColor = pressedColor
        hasCheckedPressedColor = true
        updateColorState()
    }

    fun setCheckedColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        // Cleared flags make updateColorState derive pressedColor from defaultColor and
        // checkedPressedColor from checkedColor by darkening.
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColorState()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot for the checked state merged in below.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, FLChameleonImageView.CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()
    }

    /**
     * Also resets the checked color to this color and derives both pressed colors again.
     */
    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColorState()
    }

    fun setDefaultColorResource(defaultColorResId: Int) {
        setDefaultColor(ViewUtils.getColor(context, defaultColorResId))
    }

    /**
     * Goes through setChecked so the drawable state and tint update.
     */
    override fun toggle() {
        isChecked = !checked
    }
}
