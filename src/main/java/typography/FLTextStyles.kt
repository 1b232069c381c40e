package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ui.textview.FontFamilies

/**
 * The app's text styles by role (title, body, label, header), built on [FontFamilies].
 */
object FLTextStyles {
    val titleSmall: TextStyle
        get() = FontFamilies.HeadingTextStyles.titleSmall

    val titleMedium: TextStyle
        get() = FontFamilies.HeadingTextStyles.titleMedium

    val headlineLarge: TextStyle
        get() = FontFamilies.HeadingTextStyles.headlineLarge

    object Title {
        val small: TextStyle = FontFamilies.HeadingTextStyles.titleSmall
        val medium: TextStyle = FontFamilies.HeadingTextStyles.titleMedium
        val large: TextStyle = FontFamilies.HeadingTextStyles.titleLarge
    }

    /**
     * Running text in the regular sans face.
     */
    object Body {
        val small = TextStyle(fontFamily = FontFamilies.sansFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp)
        val medium = TextStyle(fontFamily = FontFamilies.sansFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp)
        val large = TextStyle(fontFamily = FontFamilies.sansFamily, fontWeight = FontWeight.Normal, fontSize = 18.sp, lineHeight = 26.sp)
    }

    object Label {
        val small: TextStyle = FontFamilies.HeadingTextStyles.labelSmall
        val medium: TextStyle = FontFamilies.HeadingTextStyles.labelMedium
        val large: TextStyle = FontFamilies.HeadingTextStyles.labelLarge
    }

    /**
     * The title of a screen's top bar.
     */
    object Header {
        val regular: TextStyle = FontFamilies.HeadingTextStyles.titleLarge
    }
}
