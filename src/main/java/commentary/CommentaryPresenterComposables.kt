package commentary

import a0.d1_2

import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.y_2

import b1.i0_2
import b1.k5_2
import b1.m_2
import b1.w_2

import c0.d_2

import com.flipboard.ui.core.R

import j1.h_2

import l2.d0_2

import ms.p_2
import ms.q_2

import s2.a_2
import s2.g_2

import u0.a6_2
import u0.k2_2

import ui.textview.FooterTextStyles
import ui.textview.HeadingTextStyles

import v1.n1_2

import yr.o0_2

/**
 * Each val is built once, when this object is first touched, and is reused after that. h_2.b wraps
 * a content function below with a fixed integer key and false. Every key here is also the first
 * argument to w_2.Y in its content function (1744211193 here and in spacerItemContent), so change
 * both together.
 */
object CommentaryPresenterComposables {
    /**
     * Item lambdas take a d_2 scope as well as the composer and changed. None of their content
     * functions reads scope.
     */
    val spacerItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(1744211193, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        spacerItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val loadingItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(2101404669, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        loadingItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val dividerItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(135284635, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        dividerItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val fediverseHeaderItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(2113143378, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        fediverseHeaderItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val largeSpacerItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(-133285668, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        largeSpacerItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val indicatorItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(-746824795, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        indicatorItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    val replyPlaceholderItem: q_2<d_2, m_2, Int, o0_2> = h_2.b(1644264064, false, q_2<d_2, m_2, Int, o0_2> { scope, composer, changed ->
        replyPlaceholderItemContent(scope, composer, changed)
    }) as q_2<d_2, m_2, Int, o0_2>

    /**
     * From here on the lambdas take no scope, and their content functions test changed and 3
     * instead of changed and 17.
     */
    val commentIconLambda: p_2<m_2, Int, o0_2> = h_2.b(818001414, false, p_2<m_2, Int, o0_2> { composer, changed ->
        commentIconContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val confirmTextLambda: p_2<m_2, Int, o0_2> = h_2.b(590573528, false, p_2<m_2, Int, o0_2> { composer, changed ->
        confirmTextContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val removeAlertMessageLambda: p_2<m_2, Int, o0_2> = h_2.b(1491641463, false, p_2<m_2, Int, o0_2> { composer, changed ->
        removeAlertMessageContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val toxicTitleLambda: p_2<m_2, Int, o0_2> = h_2.b(634388544, false, p_2<m_2, Int, o0_2> { composer, changed ->
        toxicTitleContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val blockConfirmLambda: p_2<m_2, Int, o0_2> = h_2.b(-439735213, false, p_2<m_2, Int, o0_2> { composer, changed ->
        blockConfirmContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val blockMessageLambda: p_2<m_2, Int, o0_2> = h_2.b(-270483628, false, p_2<m_2, Int, o0_2> { composer, changed ->
        blockMessageContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val reportConfirmLambda: p_2<m_2, Int, o0_2> = h_2.b(-1218710303, false, p_2<m_2, Int, o0_2> { composer, changed ->
        reportConfirmContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    val reportMessageLambda: p_2<m_2, Int, o0_2> = h_2.b(-317642368, false, p_2<m_2, Int, o0_2> { composer, changed ->
        reportMessageContent(composer, changed)
    }) as p_2<m_2, Int, o0_2>

    private fun spacerItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        // The first argument is false only when bit 4 of changed is set and bit 0 is clear. For
        // example, changed = 16 gives 16 and 17 = 16, so false. Changed = 17 gives 17 and changed
        // = 0 gives 0, so both are true. On false, only composer.M() runs and nothing is emitted.
        if (composer.o((changed and 17) != 16, changed and 1)) {
            // The w_2.Y and w_2.X calls are each guarded by w_2.P(), so they run as a pair. The
            // string argument is used only by w_2.Y and does not change what is drawn.
            if (w_2.P()) {
                w_2.Y(1744211193, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$1744211193.<anonymous> (CommentaryPresenter.kt:314)")
            }
            d1_2.a(y_2.p(o1.m_2.a_5, j3.h_2.l(12)), composer, 6)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun loadingItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(2101404669, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$2101404669.<anonymous> (CommentaryPresenter.kt:368)")
            }
            // The same call with 0.0f, 32, 0.0f, 0.0f, 13 appears in replyPlaceholderItemContent,
            // so both items get the same offset before their text.
            val modifier = androidx.compose.foundation.layout.t_2.q(o1.m_2.a_5, 0.0f, j3.h_2.l(32), 0.0f, 0.0f, 13, null)
            a6_2.j(g_2.a(flipboard.core.R.string.loading, composer, 0), modifier, a_2.a(R.color.text_primary_reverse, composer, 0),
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, FooterTextStyles.footer, composer, 48, 0,
                65528)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun dividerItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(135284635, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$135284635.<anonymous> (CommentaryPresenter.kt:552)")
            }
            // The calls nest, so y_2.h runs first on the base modifier, then t_2.n with 12 and 16,
            // then y_2.i with 1, then the colour. Reordering them changes the result, since each
            // call wraps the one before it.
            d1_2.a(androidx.compose.foundation.b_2.d(y_2.i(androidx.compose.foundation.layout.t_2.n(y_2.h(o1.m_2.a_5, 0.0f, 1, null), j3.h_2.l(12), j3.h_2.l(16)), j3.h_2.l(1)),
                    a_2.a(R.color.surface_primary_reverse, composer, 0), null, 2, null), composer, 0)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun fediverseHeaderItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(2113143378, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$2113143378.<anonymous> (CommentaryPresenter.kt:563)")
            }
            CommentItemViews.commentaryGroupHeader(g_2.a(flipboard.core.R.string.comments_header_fediverse, composer, 0), composer, 0)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun largeSpacerItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-133285668, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-133285668.<anonymous> (CommentaryPresenter.kt:579)")
            }
            d1_2.a(y_2.i(o1.m_2.a_5, j3.h_2.l(48)), composer, 6)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun indicatorItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-746824795, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-746824795.<anonymous> (CommentaryPresenter.kt:583)")
            }
            // The count passed is always 0, so this item never reflects real data.
            CommentItemViews.commentCount(0, composer, 6)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun replyPlaceholderItemContent(
        scope: d_2,
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 17) != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(1644264064, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$1644264064.<anonymous> (CommentaryPresenter.kt:587)")
            }
            // Inlined box layout: create or reuse the node, then set policy, locals, key hash and modifier
            val baseModifier = o1.m_2.a_5
            // Everything up to nodeFactory is computed before composer.K(). None of it may move
            // after that call.
            val fillModifier = y_2.h(baseModifier, 0.0f, 1, null)
            val alignments = o1.e_2.a
            val measurePolicy: d0_2 = c_2.i(alignments.o(), false)
            // The hash is taken from b1.h_2.b before the node is opened. It is compared further
            // down, so it has to stay a local computed here.
            val compositeKeyHash = b1.h_2.b(composer, 0).hashCode()
            val localMap: i0_2 = composer.r()
            val materializedModifier = o1.k_2.e(composer, fillModifier)
            val nodeCompanion = n2.g_2.w
            val nodeFactory = nodeCompanion.a()
            // When composer.i() returns null, b1.h_2.d() is called before any node work starts.
            if (composer.i() == null) {
                b1.h_2.d()
            }
            composer.K()
            // composer.s(nodeFactory) runs only when composer.e() is true. Otherwise composer.u()
            // takes the existing node, so nodeFactory is not used on that path.
            if (composer.e()) {
                composer.s(nodeFactory)
            } else {
                composer.u()
            }
            val updater: m_2 = k5_2.a(composer)
            // The updater writes the policy, the locals, the key hash and then the materialized
            // modifier, each with its own nodeCompanion setter. Keep the hash write between the
            // locals and the modifier, as the order here shows.
            k5_2.b(updater, measurePolicy, nodeCompanion.c())
            k5_2.b(updater, localMap, nodeCompanion.e())
            val setCompositeKeyHash = nodeCompanion.b()
            // The hash is written when updater.e() is true or when the stored F() differs from
            // compositeKeyHash. A repeat pass with an equal hash writes nothing.
            if (updater.e() || updater.F() != compositeKeyHash) {
                updater.v(compositeKeyHash)
                updater.C(compositeKeyHash, setCompositeKeyHash)
            }
            k5_2.b(updater, materializedModifier, nodeCompanion.d())
            // The text uses alignments.e(), while the enclosing policy was built from
            // alignments.o(). These are two separate alignment values, not one shared setting.
            val modifier = androidx.compose.foundation.layout.h_2.a.a(androidx.compose.foundation.layout.t_2.q(baseModifier, 0.0f, j3.h_2.l(32), 0.0f, 0.0f, 13, null),
                alignments.e())
            // This text call must stay between composer.K() and composer.x(), so it is emitted
            // while the node opened above is still open.
            a6_2.j(g_2.a(flipboard.core.R.string.type_your_reply_initial, composer, 0), modifier, a_2.a(R.color.text_primary_reverse, composer, 0),
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, HeadingTextStyles.labelMedium,
                composer, 0, 0, 65528)
            // This closes what composer.K() opened. Every path through the block reaches it before
            // w_2.X.
            composer.x()
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun commentIconContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        // Here the first argument is false only when changed and 3 equals 2. For example, changed
        // = 2 gives false and changed = 3 gives true.
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(818001414, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$818001414.<anonymous> (CommentaryPresenter.kt:622)")
            }
            k2_2.d(s2.d_2.c(flipboard.core.R.drawable.ic_blnc_comment, composer, 0), "", null, n1_2.b.h(), composer, 3120, 4)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun confirmTextContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(590573528, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$590573528.<anonymous> (CommentaryPresenter.kt:747)")
            }
            // confirmTextContent, blockConfirmContent and reportConfirmContent all show the same
            // are_you_sure string with identical arguments. They differ only in their keys, so a
            // change to one does not reach the others.
            a6_2.j(g_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun removeAlertMessageContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(1491641463, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$1491641463.<anonymous> (CommentaryPresenter.kt:750)")
            }
            // Only the string resource differs between this call and the other alert message
            // calls. Every other argument is identical.
            a6_2.j(g_2.a(flipboard.core.R.string.remove_comment_alert_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun toxicTitleContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(634388544, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$634388544.<anonymous> (CommentaryPresenter.kt:776)")
            }
            a6_2.j(g_2.a(flipboard.core.R.string.toxic_comment_confirmation_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun blockConfirmContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-439735213, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-439735213.<anonymous> (CommentaryPresenter.kt:800)")
            }
            a6_2.j(g_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun blockMessageContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-270483628, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-270483628.<anonymous> (CommentaryPresenter.kt:803)")
            }
            a6_2.j(g_2.a(flipboard.core.R.string.block_user_alert_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun reportConfirmContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-1218710303, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-1218710303.<anonymous> (CommentaryPresenter.kt:822)")
            }
            a6_2.j(g_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }

    private fun reportMessageContent(
        composer: m_2,
        changed: Int
    ): o0_2 {
        if (composer.o((changed and 3) != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-317642368, changed, -1, "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda\$-317642368.<anonymous> (CommentaryPresenter.kt:825)")
            }
            a6_2.j(g_2.a(flipboard.core.R.string.report_author_alert_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 0, 0, 131070)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
        return o0_2.a
    }
}
