/*
 * Shows a lock icon next to text and anchors a popover hint to itself, either when tapped or when
 * showHintIfNeeded is called. A settings flag tracks whether the automatic hint is still due.
 * showHint always clears that flag, so the hint appears automatically at most once while the flag
 * stays false. useSmallVariant chooses the icon and text sizes. setOverlay switches the colors
 * between fixed values and theme values.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import app.prefs.ViewUtils
import androidx.core.view.ViewCompat
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent

class PaywallIndicatorView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var overlay = false

    /**
     * Only an assignment runs this setter; the initial false writes the field directly and sets no
     * icon. setCompoundDrawablesRelative draws with the drawable's own bounds, so the square
     * bounds must be set first. Text size is given in raw pixels because the dimensions are
     * already resolved to pixels.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value
            val icon = ViewUtils.getDrawable(context, R.drawable.ic_paywall_lock)
            val iconDimen = if (value) iconSizeSmall else iconSizeRegular
            icon.setBounds(0, 0, iconDimen, iconDimen)
            setCompoundDrawablesRelative(icon, null, null, null)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, if (value) textSizeSmall else textSizeRegular)
        }

    init {
        setOnClickListener { showHint(false) }
    }

    /**
     * These lazy delegates are created after the init block, so init must not read them.
     */
    private val iconSizeRegular by lazy {
        context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size)
    }
    private val iconSizeSmall by lazy {
        context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size_small)
    }
    private val textSizeRegular by lazy {
        context.resources.getDimension(R.dimen.paywall_indicator_text_size)
    }
    private val textSizeSmall by lazy {
        context.resources.getDimension(R.dimen.paywall_indicator_text_size_small)
    }

    private fun showHint(shownAutomatically: Boolean) {
        // The flag is cleared before showing, so a manual tap also cancels any later automatic
        // showing.
        SettingsPreferences.getSettingsPrefs().edit().putBoolean("pref_key_auto_show_paywall_indicator_hint", false).apply()

        PopoverWindow(
            context,
            this,
            PopoverWindow.Orientation.VERTICAL,
            false,
            null,
            R.string.paywall_indicator_button_hint_text,
            R.string.hint_dismiss,
            shownAutomatically
        ).apply {
            // Both popover flags are off for an automatic showing and on for a tap, and only a tap
            // logs a usage event.
            closeOnTap = !shownAutomatically
            isOutsideTouchable = !shownAutomatically
            show()

            if (!shownAutomatically) {
                val usageEvent = UsageEvent.create(
                    UsageEvent.EventAction.tap_action,
                    UsageEvent.EventCategory.general
                )
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator)
                usageEvent.submit()
            }
        }
    }

    fun showHintIfNeeded() {
        // A preference that was never written reads as true.
        if (visibility == View.VISIBLE && SettingsPreferences.getSettingsPrefs().getBoolean("pref_key_auto_show_paywall_indicator_hint", true)) {
            showHint(true)
        }
    }

    /**
     * The text color doubles as the icon tint so the two always match. Only the existing
     * background is tinted, not replaced.
     */
    fun setOverlay(value: Boolean) {
        overlay = value
        val textColor = if (value) {
            ViewUtils.getColor(context, R.color.white)
        } else {
            ViewUtils.getThemeColor(context, R.attr.textPrimary)
        }
        setTextColor(textColor)
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))
        val backgroundColor = if (value) {
            ViewUtils.getColor(context, R.color.gray_dark)
        } else {
            ViewUtils.getThemeColor(context, R.attr.surfaceTertiary)
        }
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor))
    }
}
