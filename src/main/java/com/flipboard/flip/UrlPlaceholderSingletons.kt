package com.flipboard.flip

import b1.m_2
import b1.w_2
import flipboard.core.R
import j1.h_2
import s2.g_2
import u0.a6_2

/**
 * Holds the composable lambda that shows the browser URL placeholder text.
 */
internal object UrlPlaceholderSingletons {
    /**
     * The key -2080130621 is repeated in the trace call below, so the two must be changed
     * together.
     */
    val composable: (m_2, Int) -> Unit = h_2.b(-2080130621, false) { dirty: m_2, changed: Int ->
            if (dirty.o(changed and 3 != 2, changed and 1)) {
                if (w_2.P()) w_2.Y(-2080130621, changed, -1, "com.flipboard.flip.ComposableSingletons\$SelectUrlContentScreenKt.lambda\$-2080130621.<anonymous> (SelectUrlContentScreen.kt:177)")

                a6_2.j(
                    g_2.a(R.string.flip_compose_browser_url_placeholder_text, dirty, 0),
                    null, 0L, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null,
                    x2.f3_2(0L, j3.w_2.e(16), null, null, null, null, null, 0L, null, null, null, 0L, null,
                        null, null, 0, 0, j3.w_2.e(20), null, null, null, 0, 0, null, 16646141, null),
                    dirty, 0, 0x180000, 65534
                )
                // This call closes the w_2.Y call above and sits under the same w_2.P() guard, so
                // the two stay paired.
                if (w_2.P()) w_2.X()
            } else {
                dirty.M()
            }
        } as (m_2, Int) -> Unit
}
