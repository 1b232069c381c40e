package flipboard.gui.section

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/** One button of an action bar: its label, the longer text it can show instead, and its action. */
class ActionBarButton(val label: String, val altText: String? = null, val onClick: () -> Unit = {})

/** The buttons of an action bar, in order. */
class ActionBarItem(val buttons: List<ActionBarButton>)

/**
 * The buttons of [action] in a row. A button with an alt text switches between its label and that
 * text on a tap and tells [onAltTextToggle] (the button, whether the alt text now shows, and
 * [isLineLimited]); other buttons run their action. With [isLineLimited] each text keeps to one
 * line.
 */
@Composable
fun ActionBar(
    action: ActionBarItem,
    isLineLimited: Boolean,
    onAltTextToggle: (ActionBarButton, Boolean, Boolean) -> Unit
) {
    val showingAlt = remember(action) { mutableStateMapOf<ActionBarButton, Boolean>() }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        action.buttons.forEach { button ->
            val alt = showingAlt[button] == true
            TextButton(onClick = {
                if (button.altText != null) {
                    showingAlt[button] = !alt
                    onAltTextToggle(button, !alt, isLineLimited)
                } else {
                    button.onClick()
                }
            }) {
                Text(
                    text = if (alt) button.altText ?: button.label else button.label,
                    maxLines = if (isLineLimited) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
