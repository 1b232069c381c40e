package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/**
 * The app's Material theme: the brand red as primary colour, light or dark by the system setting.
 */
@Composable
fun FLTheme(content: @Composable () -> Unit) {
    val brandRed = colorResource(R.color.brand_red)
    val colors = if (isSystemInDarkTheme()) {
        darkColors(primary = brandRed, secondary = brandRed)
    } else {
        lightColors(primary = brandRed, secondary = brandRed)
    }
    MaterialTheme(colors = colors, content = content)
}
