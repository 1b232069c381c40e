package com.flipboard.flip

import a0.d1_2
import b1.m_2
import b1.w_2
import c0.d_2
import flipboard.core.R
import j1.h_2
import s2.g_2

/**
 * Composable lambdas from CreateFlipContentScreen.kt
 */
object CreateFlipContentComposables {

    // Item spacer
    val itemSpacerLambda: (d_2, m_2, Int) -> Unit = h_2.b(-1701452600, false) { _: d_2, composer: m_2, changed: Int ->
        if (composer.o(changed and 0x11 != 16, changed and 1)) {
            // With changed = 16, changed and 0x11 is 16, so composer.o gets false as its first
            // argument; 17 gives 17 and makes it true. The d_2 argument is ignored.
            if (w_2.P()) {
                // The key here repeats the one passed to h_2.b above.
                w_2.Y(-1701452600, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-1701452600.<anonymous> (CreateFlipContentScreen.kt:209)")
            }

            // The single d1_2 element is sized by j3.h_2.l(12) on the bare o1.m_2.a_5 modifier.
            d1_2.a(androidx.compose.foundation.layout.y_2.p(o1.m_2.a_5, j3.h_2.l(12)), composer, 6)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            // Taken whenever composer.o returns false; no spacer is emitted on this path.
            composer.M()
        }

        Unit
    } as (d_2, m_2, Int) -> Unit

    // Empty content
    val emptyLambda: (m_2, Int) -> Unit = h_2.b(-244253264, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            // Two-argument lambdas test bits 0 and 1 instead: changed = 2 gives 2 and 3 = 2, so
            // the first argument to composer.o is false; 3 makes it true.
            if (w_2.P()) {
                w_2.Y(-244253264, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-244253264.<anonymous> (CreateFlipContentScreen.kt:799)")
            }

            // No content call sits between the w_2.Y and w_2.X calls, so this lambda emits nothing
            // on either path.
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Captioned image preview
    private val captionedImageLambda: (m_2, Int) -> Unit = h_2.b(-490710705, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-490710705, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-490710705.<anonymous> (CreateFlipContentScreen.kt:848)")
            }

            // Preview data with empty url, avatar and ids and a date of 0L; isImage = true is the
            // only field that differs from captionedLambda.
            val item = FlipItem.CaptionedFlipItem("", "Caption", true, "Flip Name", "Author Name", "", "", "", 0L)

            // Remembered no-op callback
            var action = composer.F()
            // Identity check against the m_2.a.a() value; a new lambda is created and passed to
            // composer.v only when they match, otherwise the value from composer.F() is used.
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            // The cast throws ClassCastException if the value from composer.F() is not a () ->
            // Unit.
            ExistingStatusEntry(item, action as () -> Unit, composer, 48)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Captioned only preview
    private val captionedLambda: (m_2, Int) -> Unit = h_2.b(-1831830556, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-1831830556, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-1831830556.<anonymous> (CreateFlipContentScreen.kt:872)")
            }

            // Same as the captioned image item but with isImage = false.
            val item = FlipItem.CaptionedFlipItem("", "Caption", false, "Flip Name", "Author Name", "", "", "", 0L)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            ExistingStatusEntry(item, action as () -> Unit, composer, 48)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Article preview
    private val articleLambda: (m_2, Int) -> Unit = h_2.b(-10063859, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-10063859, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-10063859.<anonymous> (CreateFlipContentScreen.kt:896)")
            }

            // Only title, description, author and publisher name are set; url, image and
            // publisherAvatar are empty and articleDate is 0L.
            val item = FlipItem.ArticleItem("", "Title", "Description", "Author", "", "Publisher Name", "", 0L)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            ExistingArticleEntry(item, action as () -> Unit, composer, 48)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Article item preview
    private val articleItemLambda: (m_2, Int) -> Unit = h_2.b(365591682, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(365591682, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$365591682.<anonymous> (CreateFlipContentScreen.kt:919)")
            }

            // The three empty strings before 0L fill flipAttributionAvatar, fromSectionId and
            // articleSocialId, which PostItem stores as itemSocialId.
            val item = FlipItem.ItemPost("", "", "Article Title", "Flip Name", "Item Attribution", "", "", "", 0L)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            ArticleItemEntry(item, action as () -> Unit, composer, 48)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Processing item preview
    private val processingLambda: (m_2, Int) -> Unit = h_2.b(-2045377062, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-2045377062, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-2045377062.<anonymous> (CreateFlipContentScreen.kt:943)")
            }

            val title = g_2.a(R.string.flip_compose_loading_state_processing_title, composer, 0)
            val description = g_2.a(R.string.flip_compose_loading_state_processing_description, composer, 0)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            // Same entry composable as flipLoadingLambda; only the two string resources differ.
            ProcessingItemLoadingEntry(title, description, action as () -> Unit, composer, 384)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Image error preview
    private val errorLambda: (m_2, Int) -> Unit = h_2.b(-164226356, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(-164226356, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-164226356.<anonymous> (CreateFlipContentScreen.kt:958)")
            }

            val title = g_2.a(R.string.flip_compose_loading_state_error_title, composer, 0)
            val description = g_2.a(R.string.flip_compose_loading_state_error_image_description, composer, 0)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            // Shares ProcessingItemErrorEntry and the title resource with webErrorLambda; only the
            // description differs.
            ProcessingItemErrorEntry(title, description, action as () -> Unit, composer, 384)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Flip loading preview
    private val flipLoadingLambda: (m_2, Int) -> Unit = h_2.b(1013463559, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(1013463559, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$1013463559.<anonymous> (CreateFlipContentScreen.kt:973)")
            }

            val title = g_2.a(R.string.flip_compose_loading_state_flip_title, composer, 0)
            val description = g_2.a(R.string.flip_compose_loading_state_flip_description, composer, 0)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            ProcessingItemLoadingEntry(title, description, action as () -> Unit, composer, 384)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit

    // Web error preview
    private val webErrorLambda: (m_2, Int) -> Unit = h_2.b(1810791103, false) { composer: m_2, changed: Int ->
        if (composer.o(changed and 3 != 2, changed and 1)) {
            if (w_2.P()) {
                w_2.Y(1810791103, changed, -1, "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$1810791103.<anonymous> (CreateFlipContentScreen.kt:988)")
            }

            val title = g_2.a(R.string.flip_compose_loading_state_error_title, composer, 0)
            // The literal "twitter.com" is the single format argument for the _format description
            // resource, so it goes through g_2.b rather than g_2.a.
            val description = g_2.b(R.string.flip_compose_loading_state_error_web_description_format, arrayOf<Any>("twitter.com"), composer, 0)

            // Remembered no-op callback
            var action = composer.F()
            if (action === m_2.a.a()) {
                action = {}
                composer.v(action)
            }

            ProcessingItemErrorEntry(title, description, action as () -> Unit, composer, 384)
            if (w_2.P()) {
                w_2.X()
            }
        } else {
            composer.M()
        }

        Unit
    } as (m_2, Int) -> Unit
}
