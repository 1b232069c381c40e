package com.flipboard.flip

import androidx.compose.foundation.layout.c_2
import b1.k5_2
import b1.m_2
import b1.w_2
import c0.d_2
import flipboard.core.R
import j1.h_2
import n2.g_2
import o1.e_2
import o1.k_2
import typography.AppTypography
import u0.a6_2
import u0.k2_2
import v0.b_2

/**
 * Composable lambdas from SelectMagazinesScreen.kt
 */
object SelectMagazinesComposables {

    // Search title text
    val searchTitleLambda: (m_2, Int) -> Unit = h_2.b(-700819906, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-700819906, changed, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda\$-700819906.<anonymous> (SelectMagazinesScreen.kt:221)")
            }

            // The style is built inline with j3.w_2.e(14) and j3.w_2.e(20); the text resource is
            // shared with searchIconLambda.
            a6_2.j(s2.g_2.a(R.string.add_more_search_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, x2.f3_2(0L, j3.w_2.e(14), null, null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, j3.w_2.e(20), null, null, null, 0, 0, null, 16646141, null), composer, 0, 1572864, 65534)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Search icon
    val searchIconLambda: (m_2, Int) -> Unit = h_2.b(378722141, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(378722141, changed, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda\$378722141.<anonymous> (SelectMagazinesScreen.kt:214)")
            }

            // add_more_search_title is reused as the icon's second argument, so changing that
            // resource affects both lambdas.
            k2_2.c(y0.b_2.a(b_2.b_3.a), s2.g_2.a(R.string.add_more_search_title, composer, 0), null, s2.a_2.a(com.flipboard.ui.core.R.color.text_primary, composer, 0), composer, 0, 4)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // No results item
    val noResultsLambda: (d_2, m_2, Int) -> Unit = h_2.b(1283701155, false) { _: d_2, composer: m_2, changed: Int ->
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(1283701155, changed, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda\$1283701155.<anonymous> (SelectMagazinesScreen.kt:371)")
            }

            // Full-width padded box holding the centered text
            val modifierCompanion = o1.m_2.a_5
            // The box fills the width through y_2.h and is padded by j3.h_2.l(8); its measure
            // policy uses alignment o() while the text uses e().
            val boxModifier = androidx.compose.foundation.layout.t_2.m(androidx.compose.foundation.layout.y_2.h(modifierCompanion, 0.0f, 1, null), j3.h_2.l(8))
            val alignmentCompanion = e_2.a
            val measurePolicy = c_2.i(alignmentCompanion.o(), false)
            val compositeKeyHash = b1.h_2.b(composer, 0).hashCode()
            val localMap = composer.r()
            val materializedModifier = k_2.e(composer, boxModifier)
            val nodeCompanion = g_2.w
            val factory = nodeCompanion.a()
            // When composer.i() is null, b1.h_2.d() is called before composer.K().
            if (composer.i() == null) {
                b1.h_2.d()
            }
            composer.K()
            // composer.e() selects between composer.s(factory) and composer.u(); both paths then
            // run the same updater writes.
            if (composer.e()) {
                composer.s(factory)
            } else {
                composer.u()
            }
            val updater = k5_2.a(composer)
            k5_2.b(updater, measurePolicy, nodeCompanion.c())
            k5_2.b(updater, localMap, nodeCompanion.e())
            val setCompositeKeyHash = nodeCompanion.b()
            // The key hash is written only when updater.e() is true or the stored value differs,
            // so an unchanged hash skips both v and C.
            if (updater.e() || updater.F() != compositeKeyHash) {
                updater.v(compositeKeyHash)
                updater.C(compositeKeyHash, setCompositeKeyHash)
            }
            k5_2.b(updater, materializedModifier, nodeCompanion.d())
            val textModifier = androidx.compose.foundation.layout.h_2.a.a(modifierCompanion, alignmentCompanion.e())
            val text = s2.g_2.a(R.string.no_results, composer, 0)
            val textStyle = AppTypography.Default.textStyle()
            a6_2.j(text, textModifier, s2.a_2.a(com.flipboard.ui.core.R.color.text_tertiary, composer, 0), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 0, 0, 65528)
            // Ends the sequence opened by composer.K(); the text call has to stay before this
            // line.
            composer.x()
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (d_2, m_2, Int) -> Unit
}
