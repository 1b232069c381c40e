/*
 * Builds one shared set of Compose text styles on top of two font families loaded from Android
 * font resources. Each style is an immutable TextStyle kept in a nested object grouped by use.
 * Every style points at either the sans or the serif family declared first. Each nested object
 * reads those families from the enclosing object on first access, which initializes the families
 * before any style. A few members are getters that return another style instead of building their
 * own, so editing the target style changes them too.
 */
package ui.textview

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.R

/**
 * Holds the two families plus the grouped styles; because it is a singleton, every caller shares
 * the same TextStyle instances.
 */
object FontFamilies {

    /**
     * Compose picks a font from this list by the weight and style a TextStyle requests. Two
     * entries both declare FontWeight.Medium, and no style here can name the semi-condensed file
     * apart from the other Medium file.
     */
    val sansFamily = FontFamily(
        Font(resId = R.font.fakt_flipboard_normal, weight = FontWeight.Normal),
        Font(resId = R.font.fakt_flipboard_con_bold, weight = FontWeight.Bold),
        Font(resId = R.font.fakt_flipboard_con_black, weight = FontWeight.Black),
        Font(resId = R.font.fakt_flipboard_light, weight = FontWeight.Light),
        Font(resId = R.font.fakt_flipboard_medium, weight = FontWeight.Medium),
        Font(resId = R.font.fakt_flipboard_semi_bold, weight = FontWeight.SemiBold),
        Font(resId = R.font.fakt_flipboard_semi_condensed_medium, weight = FontWeight.Medium)

    )

    /**
     * Provides only Medium and SemiBold, and every serif style below asks for one of those two
     * weights. A serif style with any other weight would depend on the library's fallback
     * matching.
     */
    val serifFamily = FontFamily(
        Font(resId = R.font.tiempos_text_medium, weight = FontWeight.Medium),
        Font(resId = R.font.tiempos_text_semibold, weight = FontWeight.SemiBold)
    )

    /**
     * A getter rather than a copy, so it always returns the current HeadingTextStyles.titleLarge
     * instance.
     */
    val title: TextStyle get() = HeadingTextStyles.titleLarge

    object HeadingTextStyles {
        /**
         * Negative em spacing scales with the font size: -0.1em at 16sp tightens each character
         * gap by 1.6sp.
         */
        val labelMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )

        /**
         * Matches labelMedium in every field except the heavier Medium weight.
         */
        val labelLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )

        /**
         * The three headline sizes step 10, 12, 13sp, with line heights 12, 16, 16sp.
         */
        val headlineSmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp,
            lineHeight = 12.sp
        )

        val headlineMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )

        val headlineLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            lineHeight = 16.sp
        )

        val titleSmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        val titleMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Light,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        /**
         * Same size and line height as titleSmall and titleMedium; the three differ only in weight
         * (Normal, Light, Medium).
         */
        val titleLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        /**
         * Holds the same values as labelMedium, captionRegular and footer, but each is a separate
         * instance, so changing one leaves the others as they are.
         */
        val labelSmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )

    }

    object CaptionTextStyles {
        val captionSemiBold = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )

        val captionRegular = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )
    }

    object FooterTextStyles {
        val footer = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )
    }

    object BodyTextStyles {
        /**
         * Aliases captionRegular through a getter, so it follows any edit made there.
         */
        val secondary: TextStyle get() = CaptionTextStyles.captionRegular

        /**
         * The body styles run Small 24sp, Medium 28sp and Large 30sp, all at Black weight.
         */
        val bodyMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
            lineHeight = 32.sp
        )

        val bodySmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp
        )

        val bodyLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 30.sp,
            lineHeight = 32.sp
        )
    }

    object MetaTextStyles {
        /**
         * The meta styles use -0.3em tracking: at 14sp that is -4.2sp per character gap.
         */
        val metaSmall = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).em
        )

        val metaMedium = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).em
        )

        /**
         * Unlike the serif meta styles around it, this one and metaSmallBold use the sans family
         * at Black weight.
         */
        val metaLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.3).em
        )

        val metaSmallBold = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).em
        )

        val metaMediumBold = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).em
        )

        val metaLargeBold = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).em
        )
    }

    object ButtonTextStyles {
        val buttonSmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        val buttonMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            lineHeight = 20.sp
        )

        val buttonLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 22.sp,
            lineHeight = 24.sp
        )

        /**
         * The only style here that sets a font style. Every other style leaves fontStyle unset.
         */
        val buttonLargeBold = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
            fontSize = 24.sp,
            lineHeight = 28.sp
        )

        val buttonXLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
            lineHeight = 32.sp
        )
    }

    object CopyrightTextStyles {
        /**
         * Positive spacing widens the text: 0.4em at 12sp adds 4.8sp between characters.
         */
        val copyright = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            letterSpacing = 0.4.em
        )
    }

    object DisplayTextStyles {
        /**
         * The three smallest display styles set no lineHeight, so it stays TextUnit.Unspecified.
         * The height then comes from any style merged with this one or from the font's own
         * metrics.
         */
        val displayXSmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp
        )

        val displaySmall = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp
        )

        val displayMedium = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp
        )

        /**
         * TextUnit(22f, TextUnitType.Sp) is the same value as 22.sp.
         */
        val displayLarge = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = TextUnit(22f, TextUnitType.Sp)
        )

        val displayXLarge = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp,
            lineHeight = TextUnit(32f, TextUnitType.Sp)
        )

        /**
         * A line height of 48sp is 1.5 times the 32sp font size.
         */
        val displayXXLarge = TextStyle(
            fontFamily = serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 32.sp,
            lineHeight = TextUnit(48f, TextUnitType.Sp)
        )
    }

    object LabelTextStyles {
        val labelXLarge = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).em
        )

        val labelSmallCaps = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).em
        )

        /**
         * The widest label tracking: 0.4em at 13sp adds about 5.2sp per gap, while the other
         * labels here use -0.1em.
         */
        val labelMediumCaps = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            lineHeight = 12.sp,
            letterSpacing = 0.4.em
        )

        val labelLargeCaps = TextStyle(
            fontFamily = sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).em
        )
    }

}
