package app.ui.button

import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/**
 * A text button, filled in the brand colour unless other colours are given.
 */
@Composable
fun button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.filledButtonColors,
    shape: Shape = MaterialTheme.shapes.small
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, shape = shape) {
        Text(text = text)
    }
}
