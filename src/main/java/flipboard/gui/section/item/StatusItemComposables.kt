package flipboard.gui.section.item

import a0.b1_2
import b1.m_2
import b1.w_2
import flipboard.core.R
import j1.h_2
import s2.g_2
import u0.a6_2
import ui.textview.FontFamilies.HeadingTextStyles

/**
 * Nine fixed-text pieces, each a property wrapping one private function. Button properties take a
 * b1_2 scope and message properties take only composer and changed. Each integer key given to
 * h_2.b is repeated as the first argument of that function's w_2.Y call, so change the two
 * together.
 */
internal object StatusItemComposables {

    val copyButtonItem: (b1_2, m_2, Int) -> Unit = h_2.b(
        -1572652065,
        false
    ) { scope: b1_2, composer: m_2, changed: Int ->
        copyButton(scope, composer, changed)
    } as (b1_2, m_2, Int) -> Unit

    val flagInappropriateItem: (b1_2, m_2, Int) -> Unit = h_2.b(
        1523796182,
        false
    ) { scope: b1_2, composer: m_2, changed: Int ->
        flagInappropriateButton(scope, composer, changed)
    } as (b1_2, m_2, Int) -> Unit

    val blockUserConfirmItem: (b1_2, m_2, Int) -> Unit = h_2.b(
        -1089927667,
        false
    ) { scope: b1_2, composer: m_2, changed: Int ->
        blockUserConfirmButton(scope, composer, changed)
    } as (b1_2, m_2, Int) -> Unit

    val hideConfirmItem: (b1_2, m_2, Int) -> Unit = h_2.b(
        1340822798,
        false
    ) { scope: b1_2, composer: m_2, changed: Int ->
        hideConfirmButton(scope, composer, changed)
    } as (b1_2, m_2, Int) -> Unit

    val moreButtonItem: (b1_2, m_2, Int) -> Unit = h_2.b(
        1601917271,
        false
    ) { scope: b1_2, composer: m_2, changed: Int ->
        moreButton(scope, composer, changed)
    } as (b1_2, m_2, Int) -> Unit

    /**
     * Message lambdas have no scope parameter, so their functions test changed with mask 3, while
     * the button functions use 0x11.
     */
    val areYouSureMessage: (m_2, Int) -> Unit = h_2.b(
        -927075338,
        false
    ) { composer: m_2, changed: Int ->
        areYouSureContent(composer, changed)
    } as (m_2, Int) -> Unit

    val reportAuthorMessage: (m_2, Int) -> Unit = h_2.b(
        -1910068715,
        false
    ) { composer: m_2, changed: Int ->
        reportAuthorContent(composer, changed)
    } as (m_2, Int) -> Unit

    val blockUserMessage: (m_2, Int) -> Unit = h_2.b(
        -331857332,
        false
    ) { composer: m_2, changed: Int ->
        blockUserContent(composer, changed)
    } as (m_2, Int) -> Unit

    val showLessMuteUserMessage: (m_2, Int) -> Unit = h_2.b(
        -375095954,
        false
    ) { composer: m_2, changed: Int ->
        showLessMuteUserContent(composer, changed)
    } as (m_2, Int) -> Unit

    /**
     * Shows R.string.are_you_sure with no text style.
     */
    private fun areYouSureContent(composer: m_2, changed: Int) {
        // Worked example: changed = 2 gives 2 and 3 = 2, so the first argument is false. changed =
        // 0 or 3 gives true. When composer.o returns false, only composer.M() runs and no text is
        // passed to a6_2.j.
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -927075338,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-927075338.<anonymous> (StatusItemComposeView.kt:759)"
                )
            }
            // Every message call here passes null where the button calls pass
            // HeadingTextStyles.titleSmall, and passes 131070 instead of 65534 as the last
            // argument. The two numbers differ only by 65536 (bit 16), and every call in this
            // object keeps that pairing.
            a6_2.j(
                g_2.a(R.string.are_you_sure, composer, 0),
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
                null,
                composer,
                0,
                0,
                131070
            )
            // This uses the same w_2.P() guard as the w_2.Y call at the top of the branch, so keep
            // the two guards alike.
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Shows R.string.hide_confirm_button in titleSmall. The scope argument is only received.
     */
    private fun hideConfirmButton(
        scope: b1_2,
        composer: m_2,
        changed: Int
    ) {
        // Mask 0x11 = 17 keeps bits 0 and 4. Worked example: changed = 16 gives 16, so the first
        // argument is false. changed = 17 or 0 gives true. The second argument is always changed
        // and 1, so 0 or 1.
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    1340822798,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$1340822798.<anonymous> (StatusItemComposeView.kt:740)"
                )
            }
            // Button text uses HeadingTextStyles.titleSmall with last argument 65534 (0xFFFE). The
            // message functions pair null with 131070 instead.
            a6_2.j(
                g_2.a(R.string.hide_confirm_button, composer, 0),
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
                HeadingTextStyles.titleSmall,
                composer,
                0,
                0,
                65534
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same bit test and call shape as hideConfirmButton, with R.string.flag_inappropriate and its
     * own key.
     */
    private fun flagInappropriateButton(
        scope: b1_2,
        composer: m_2,
        changed: Int
    ) {
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    1523796182,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$1523796182.<anonymous> (StatusItemComposeView.kt:724)"
                )
            }
            a6_2.j(
                g_2.a(R.string.flag_inappropriate, composer, 0),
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
                HeadingTextStyles.titleSmall,
                composer,
                0,
                0,
                65534
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as hideConfirmButton, with R.string.more_button.
     */
    private fun moreButton(
        scope: b1_2,
        composer: m_2,
        changed: Int
    ) {
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    1601917271,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$1601917271.<anonymous> (StatusItemComposeView.kt:750)"
                )
            }
            a6_2.j(
                g_2.a(R.string.more_button, composer, 0),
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
                HeadingTextStyles.titleSmall,
                composer,
                0,
                0,
                65534
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as hideConfirmButton, with R.string.block_user_confirm_button.
     */
    private fun blockUserConfirmButton(
        scope: b1_2,
        composer: m_2,
        changed: Int
    ) {
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -1089927667,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-1089927667.<anonymous> (StatusItemComposeView.kt:732)"
                )
            }
            a6_2.j(
                g_2.a(R.string.block_user_confirm_button, composer, 0),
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
                HeadingTextStyles.titleSmall,
                composer,
                0,
                0,
                65534
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as hideConfirmButton, with R.string.copy_button.
     */
    private fun copyButton(
        scope: b1_2,
        composer: m_2,
        changed: Int
    ) {
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -1572652065,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-1572652065.<anonymous> (StatusItemComposeView.kt:714)"
                )
            }
            a6_2.j(
                g_2.a(R.string.copy_button, composer, 0),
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
                HeadingTextStyles.titleSmall,
                composer,
                0,
                0,
                65534
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as areYouSureContent, with R.string.report_author_alert_message.
     */
    private fun reportAuthorContent(composer: m_2, changed: Int) {
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -1910068715,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-1910068715.<anonymous> (StatusItemComposeView.kt:762)"
                )
            }
            a6_2.j(
                g_2.a(R.string.report_author_alert_message, composer, 0),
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
                null,
                composer,
                0,
                0,
                131070
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as areYouSureContent, with R.string.block_user_alert_message.
     */
    private fun blockUserContent(composer: m_2, changed: Int) {
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -331857332,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-331857332.<anonymous> (StatusItemComposeView.kt:779)"
                )
            }
            a6_2.j(
                g_2.a(R.string.block_user_alert_message, composer, 0),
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
                null,
                composer,
                0,
                0,
                131070
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }

    /**
     * Same shape as areYouSureContent, with R.string.show_less_mute_user.
     */
    private fun showLessMuteUserContent(composer: m_2, changed: Int) {
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(
                    -375095954,
                    changed,
                    -1,
                    "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda$-375095954.<anonymous> (StatusItemComposeView.kt:793)"
                )
            }
            a6_2.j(
                g_2.a(R.string.show_less_mute_user, composer, 0),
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
                null,
                composer,
                0,
                0,
                131070
            )
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }
    }


}
