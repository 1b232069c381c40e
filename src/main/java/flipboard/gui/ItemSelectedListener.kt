package flipboard.gui

import android.widget.AdapterView

/**
 * An OnItemSelectedListener for listeners that only care about a selection, not about losing it.
 */
abstract class ItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
