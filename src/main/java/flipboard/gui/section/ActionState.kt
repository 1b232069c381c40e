/*
 * Holds the observable state of one action button, count plus four flags, as Compose snapshot
 * state, so composables that read a value recompose when it changes; the is-prefixed properties
 * read and write the same backing fields.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ActionState {
    var count by mutableStateOf(0)
    var selected by mutableStateOf(false)
    var enabled by mutableStateOf(true)
    var visible by mutableStateOf(true)
    var pressed by mutableStateOf(false)

    /**
     * A Boolean property named isSelected gets the JVM setter setSelected, which would clash with
     * the setter of selected, so the setter is renamed; the same holds for the three properties
     * below.
     */
    @set:JvmName("setIsSelected")
    var isSelected: Boolean
        get() = selected
        set(value) { selected = value }

    @set:JvmName("setIsEnabled")
    var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }

    @set:JvmName("setIsVisible")
    var isVisible: Boolean
        get() = visible
        set(value) { visible = value }

    @set:JvmName("setIsPressed")
    var isPressed: Boolean
        get() = pressed
        set(value) { pressed = value }
}
