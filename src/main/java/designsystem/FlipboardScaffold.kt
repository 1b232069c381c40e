package designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

/**
 * The theme every Compose screen of the app is drawn in: the Material colours of the system's
 * light or dark mode.
 */
@Composable
fun FlipboardScaffold(content: @Composable () -> Unit) {
    MaterialTheme(colors = if (isSystemInDarkTheme()) darkColors() else lightColors(), content = content)
}
