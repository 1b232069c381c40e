package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.R

/**
 * A check box row drawn as a radio button. The screens that use it keep one row checked by hand,
 * so tapping the checked row leaves it checked; the click listener still runs.
 */
class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radiobutton
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
