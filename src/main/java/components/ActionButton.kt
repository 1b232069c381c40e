package components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A button with [text] in [textStyle]; while [isLoading] it shows a progress circle of
 * [loadingSize] instead and cannot be pressed.
 */
@Composable
fun ActionButton(
    text: String,
    textStyle: TextStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    loadingSize: Dp = 24.dp,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    Button(onClick = onClick, modifier = modifier, enabled = !isLoading, colors = colors, contentPadding = contentPadding) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(loadingSize), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text = text, style = textStyle)
        }
    }
}
