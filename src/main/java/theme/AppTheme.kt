package theme

import androidx.compose.ui.text.TextStyle
import ui.textview.FontFamilies

/**
 * The app's Compose text styles under their Material names.
 */
object AppTheme {
    object Typography {
        val BodyMedium: TextStyle get() = FontFamilies.BodyTextStyles.bodyMedium
        val TitleLarge: TextStyle get() = FontFamilies.HeadingTextStyles.titleLarge
        val LabelMedium: TextStyle get() = FontFamilies.HeadingTextStyles.labelMedium
    }
}
