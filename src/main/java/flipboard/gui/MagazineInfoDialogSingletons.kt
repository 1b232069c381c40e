package flipboard.gui

import androidx.compose.foundation.layout.y_2

import b1.m_2
import b1.w_2

import c0.d_2

import j1.h_2

import s2.g_2

import u0.a6_2

import flipboard.core.R

/**
 * Each entry is created once in this object and shared by every caller.
 */
object MagazineInfoDialogSingletons {
    val spacerItem: (d_2, m_2, Int) -> Unit = h_2.b(-740606841, false, { _: d_2, composer: m_2, changed: Int ->
        if (composer.o((changed and 0x11) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-740606841, changed, -1, "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$-740606841.<anonymous> (MagazineInfoDialog.kt:262)")
            }
            a0.d1_2.a(y_2.i(o1.m_2.a_5, j3.h_2.l(16)), composer, 6)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }) as (d_2, m_2, Int) -> Unit

    /**
     * Shows the are_you_sure string resource.
     */
    val areYouSureText: (m_2, Int) -> Unit = h_2.b(75111732, false, { composer: m_2, changed: Int ->
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(75111732, changed, -1, "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$75111732.<anonymous> (MagazineInfoDialog.kt:287)")
            }
            a6_2.j(g_2.a(R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }) as (m_2, Int) -> Unit

    /**
     * Draws the same are_you_sure string as areYouSureText; only its numeric key differs.
     */
    val areYouSureTextAlt: (m_2, Int) -> Unit = h_2.b(-327122281, false, { composer: m_2, changed: Int ->
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-327122281, changed, -1, "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$-327122281.<anonymous> (MagazineInfoDialog.kt:309)")
            }
            a6_2.j(g_2.a(R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }) as (m_2, Int) -> Unit
}
