package com.flipboard.flip

import b1.m_2
import b1.w_2
import flipboard.core.R
import j1.h_2
import s2.g_2
import u0.a6_2

/**
 * Composable lambdas from ItemFlipPresenter.kt
 */
object ItemFlipPresenterComposables {

    // Header title text
    val headerLambda: (m_2, Int) -> Unit = h_2.b(-2103507769, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-2103507769, changed, -1, "com.flipboard.flip.ComposableSingletons\$ItemFlipPresenterKt.lambda\$-2103507769.<anonymous> (ItemFlipPresenter.kt:585)")
            }

            // Header text comes from confirm_email_header_title resolved with this composer; every
            // other argument to a6_2.j is null, 0, 0L or false.
            a6_2.j(g_2.a(R.string.confirm_email_header_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            // Taken whenever composer.o returns false; with changed = 2 its first argument is
            // false, since 2 and 3 = 2.
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit
}
