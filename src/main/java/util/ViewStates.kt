package util

import android.text.TextUtils
import android.view.View
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import java.util.Locale

/**
 * Colors a button for where it sits: white over a darkened picture, the theme's button colour
 * elsewhere; [checked] shows its on state.
 */
fun FLChameleonImageView.setButtonState(overImage: Boolean, checked: Boolean) {
    setDefaultColor(if (overImage) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.buttonDefault))
    isChecked = checked
}

/** The layout direction of text in this language code: right to left for languages written so. */
fun String?.layoutDirectionOf(): Int {
    if (this.isNullOrEmpty()) {
        return View.LAYOUT_DIRECTION_LTR
    }
    return TextUtils.getLayoutDirectionFromLocale(Locale(this))
}

/** Tints [button] for a dark ([inverted]) or light background; [checked] shows its on state. */
fun applyInvertedTint(button: FLChameleonImageView, inverted: Boolean, checked: Boolean) = button.setButtonState(inverted, checked)
