package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state fields; changing any one recomposes the views that read it.
 */
class ActionState {
    var count by mutableStateOf(0)
    var selected by mutableStateOf(false)
    var enabled by mutableStateOf(true)
    var visible by mutableStateOf(true)
    var pressed by mutableStateOf(false)
}
