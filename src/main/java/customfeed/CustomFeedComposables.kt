package customfeed

import b1.m_2
import b1.w_2

import flipboard.core.R

import j1.h_2

import s2.g_2

import ui.textview.FontFamilies

import u0.a6_2
import u0.k2_2

import x2.f3_2

// Composable lambdas of the custom feed views, each created once and reused
object CustomFeedComposables {

    /**
     * Private, unlike the other three lambdas, so only code in this object can reach it.
     */
    private val feedActionLambda: Function2<m_2, Int, Unit>
    val searchTitleIconLambda: Function2<m_2, Int, Unit>
    val addMoreSearchTitleTextFieldLambda: Function2<m_2, Int, Unit>
    val rssLinkFieldLambda: Function2<m_2, Int, Unit>
    init {
        // The first argument to h_2.b must equal the key passed to w_2.Y and the number in its
        // string; each lambda repeats this pattern.
        searchTitleIconLambda = h_2.b(-1600980676, false) { m: m_2, i: Int ->
            if (m.o((i and 3) != 2, i and 1)) {
                // Both calls to w_2 sit under the same w_2.P() check, so Y and X run together or
                // not at all.
                if (w_2.P()) {
                    w_2.Y(
                        -1600980676,
                        i,
                        -1,
                        "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda\$-1600980676.<anonymous> (CustomFeedViews.kt:200)"
                    )
                }
                // Uses the same string resource as the text field below.
                k2_2.c(
                    y0.b_2.a(v0.b_2.b_3.a),
                    g_2.a(
                        R.string.add_more_search_title,
                        m,
                        0
                    ),
                    null,
                    s2.a_2.a(
                        com.flipboard.ui.core.R.color.text_primary,
                        m,
                        0
                    ),
                    m,
                    0,
                    4
                )
                if (w_2.P()) {
                    w_2.X()
                }
            } else {
                // Reached when m.o returns false; its first argument is false whenever i and 3
                // equals 2, e.g. i = 2 or i = 6, but true for i = 3.
                m.M()
            }
        } as Function2<m_2, Int, Unit>
        addMoreSearchTitleTextFieldLambda = h_2.b(-2074499619, false) { m: m_2, i: Int ->
            if (m.o((i and 3) != 2, i and 1)) {
                if (w_2.P()) {
                    w_2.Y(
                        -2074499619,
                        i,
                        -1,
                        "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda\$-2074499619.<anonymous> (CustomFeedViews.kt:207)"
                    )
                }
                // Only two fields of the f3_2 style are set, to j3.w_2.e(14) and j3.w_2.e(20); the
                // rest stay null or zero.
                a6_2.j(
                    g_2.a(
                        R.string.add_more_search_title,
                        m,
                        0
                    ),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    f3_2(
                        0L,
                        j3.w_2.e(14),
                        null,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0,
                        0,
                        j3.w_2.e(20),
                        null,
                        null,
                        null,
                        0,
                        0,
                        null,
                        16646141,
                        null
                    ),
                    m,
                    0,
                    1572864,
                    65534
                )
                if (w_2.P()) {
                    w_2.X()
                }
            } else {
                m.M()
            }
        } as Function2<m_2, Int, Unit>
        // Declared first but assigned third; the order does not matter since none of the lambdas
        // reference each other.
        feedActionLambda = h_2.b(-155336738, false) { m: m_2, i: Int ->
            if (m.o((i and 3) != 2, i and 1)) {
                if (w_2.P()) {
                    w_2.Y(
                        -155336738,
                        i,
                        -1,
                        "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda\$-155336738.<anonymous> (CustomFeedViews.kt:781)"
                    )
                }
                // remembered no-op action, created on first composition only
                var noOpAction = m.F()
                if (noOpAction == m_2.a.a()) {
                    noOpAction = {}
                    m.v(noOpAction)
                }
                // Fixed to true with the stored empty action, so invoking the switch's callback
                // has no effect.
                CustomFeedViews.FollowingOrRecommendedTextSwitch(
                    true,
                    noOpAction as Function0<Unit>, m, 54, 0
                )
                if (w_2.P()) {
                    w_2.X()
                }
            } else {
                m.M()
            }
        } as Function2<m_2, Int, Unit>
        rssLinkFieldLambda = h_2.b(-970725095, false) { m: m_2, i: Int ->
            if (m.o((i and 3) != 2, i and 1)) {
                if (w_2.P()) {
                    w_2.Y(
                        -970725095,
                        i,
                        -1,
                        "com.flipboard.customFeed.ComposableSingletons\$CustomFeedViewsKt.lambda\$-970725095.<anonymous> (CustomFeedViews.kt:831)"
                    )
                }
                // The hint is a literal rather than a string resource, so it is not translated.
                a6_2.j(
                    "enter RSS link here",
                    null,
                    s2.a_2.a(
                        com.flipboard.ui.core.R.color.text_secondary,
                        m,
                        0
                    ),
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    FontFamilies.HeadingTextStyles.titleLarge,
                    m,
                    6,
                    0,
                    65530
                )
                if (w_2.P()) {
                    w_2.X()
                }
            } else {
                m.M()
            }
        } as Function2<m_2, Int, Unit>
    }

}
