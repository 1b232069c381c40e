/*
 * Holds load-state flags and a map of result listeners keyed by Int, kept across configuration
 * changes.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class ReaderStateViewModel : ViewModel() {
    var refreshing: Boolean = false

    var failed: Boolean = false

    var loaded: Boolean = false

    var items: MutableMap<Int?, FlipboardActivity.ActivityResultListener?>? = null
}
