package textfield

import b1.m_2
import b1.w_2

import com.flipboard.ui.core.R

import u0.c5_2
import u0.g5_2
import u0.m0_2

import v1.n1_2

object FLTextFieldDefaults {
    private const val ZERO = 0

    /**
     * TextField passes 6 here. 6 shl 3 and 112 gives 48, so these flags land in slot 1 (bits 4 to
     * 6), and slot 0 of getColors receives 0.
     */
    fun getColorsTertiary(composer: m_2, changed: Int): c5_2 {
        if (w_2.P()) {
            w_2.Y(-1460622203, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiary> (TextFields.kt:61)")
        }
        val fLTextFieldDefaults = FLTextFieldDefaults
        val colors = fLTextFieldDefaults.getColors(s2.a_2.a(R.color.text_tertiary, composer, 0), composer, changed shl 3 and 112)
        if (w_2.P()) {
            w_2.X()
        }
        return colors
    }

    fun getColorsPrimaryTextField(composer: m_2, changed: Int): c5_2 {
        if (w_2.P()) {
            w_2.Y(-801216667, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsPrimaryTextField> (TextFields.kt:65)")
        }
        val fLTextFieldDefaults = FLTextFieldDefaults
        val colorsNoLineDecoration = fLTextFieldDefaults.getColorsNoLineDecoration(s2.a_2.a(R.color.text_primary, composer, 0), composer, changed shl 3 and 112)
        if (w_2.P()) {
            w_2.X()
        }
        return colorsNoLineDecoration
    }

    fun getColorsTertiaryTextField(composer: m_2, changed: Int): c5_2 {
        if (w_2.P()) {
            w_2.Y(493151207, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiaryTextField> (TextFields.kt:69)")
        }
        val fLTextFieldDefaults = FLTextFieldDefaults
        val colorsNoLineDecoration = fLTextFieldDefaults.getColorsNoLineDecoration(s2.a_2.a(R.color.text_tertiary, composer, 0), composer, changed shl 3 and 112)
        if (w_2.P()) {
            w_2.X()
        }
        return colorsNoLineDecoration
    }

    /**
     * The Int flags use 3-bit slots, with slot n at bits 3n+1 to 3n+3. changed and 14 keeps slot
     * 0. shl 9, shl 15 and shl 27 with their masks copy that slot to slots 3, 5 and 9 of the first
     * word and slots 5 and 9 of the second. Those are argument positions 0, 3, 5, 15 and 19, where
     * tintColor is passed directly.
     */
    fun getColors(tintColor: Long, composer: m_2, changed: Int): c5_2 {
        if (w_2.P()) {
            w_2.Y(-1572977651, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColors (TextFields.kt:79)")
        }
        val colors = g5_2.a.p(tintColor, ZERO.toLong(), ZERO.toLong(), tintColor, s2.a_2.a(R.color.brand_red, composer, ZERO), tintColor, n1_2.m(tintColor, m0_2.a.d(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), n1_2.m(tintColor, m0_2.a.b(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), s2.a_2.a(R.color.brand_red, composer, ZERO), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), tintColor, n1_2.m(tintColor, m0_2.a.d(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), n1_2.m(tintColor, m0_2.a.b(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), s2.a_2.a(R.color.brand_red, composer, ZERO), tintColor, n1_2.m(tintColor, m0_2.a.b(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), composer, (changed and 14) or (changed shl 9 and 7168) or (changed shl 15 and 458752), (changed shl 15 and 458752) or (changed shl 27 and 1879048192), 48, 32262)
        if (w_2.P()) {
            w_2.X()
        }
        return colors
    }

    fun getColorsNoLineDecoration(tintColor: Long, composer: m_2, changed: Int): c5_2 {
        if (w_2.P()) {
            w_2.Y(447673448, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColorsNoLineDecoration (TextFields.kt:98)")
        }
        // 14352768 is 384 + 196608 + 1572864 + 12582912, which sets slots 2, 5, 6 and 7 to 6.
        // Those are the n1_2.b.f() arguments, which do not depend on changed.
        val colors = g5_2.a.s(tintColor, ZERO.toLong(), n1_2.b.f(), tintColor, s2.a_2.a(R.color.brand_red, composer, ZERO), n1_2.b.f(), n1_2.b.f(), n1_2.b.f(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), ZERO.toLong(), tintColor, n1_2.m(tintColor, m0_2.a.d(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), n1_2.m(tintColor, m0_2.a.b(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), s2.a_2.a(R.color.brand_red, composer, ZERO), tintColor, n1_2.m(tintColor, m0_2.a.b(composer, m0_2.b), 0.0f, 0.0f, 0.0f, 14, null), composer, (changed and 14) or 14352768 or (changed shl 9 and 7168), (458752 and (changed shl 15)) or (changed shl 27 and 1879048192), 48, 32514)
        if (w_2.P()) {
            w_2.X()
        }
        return colors
    }
}
