package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import ui.textview.FontFamilies

/**
 * The app's text styles for Compose screens by role, taken from [FontFamilies].
 */
object AppTypography {
    val fontFamily: FontFamily
        get() = FontFamilies.sansFamily

    object Headline {
        val small: TextStyle
            get() = FontFamilies.HeadingTextStyles.headlineSmall
    }

    object Label {
        val medium: TextStyle
            get() = FontFamilies.HeadingTextStyles.labelMedium
    }

    /** The styles of a form screen: its text field's text, a setting's label and a hint under them. */
    object HeadingTextStyles {
        val body: TextStyle
            get() = FontFamilies.BodyTextStyles.bodyMedium
        val label: TextStyle
            get() = FontFamilies.HeadingTextStyles.labelMedium
        val caption: TextStyle
            get() = FontFamilies.CaptionTextStyles.captionRegular
    }

    object Default {
        fun textStyle(): TextStyle = FontFamilies.HeadingTextStyles.labelMedium
    }

    object Body {
        val small: TextStyle
            get() = FontFamilies.BodyTextStyles.bodySmall
        val medium: TextStyle
            get() = FontFamilies.BodyTextStyles.bodyMedium
        val large: TextStyle
            get() = FontFamilies.BodyTextStyles.bodyLarge
    }
}
