package app.gallenex

import b1.m_2
import flipboard.core.R
import j1.h_2
import s2.a_2
import s2.g_2
import ui.textview.FontFamilies
import u0.a6_2
import java.util.Locale

/**
 * Holds the prebuilt title and description renderers for the create-magazine screen.
 */
object GalleNexComposables {

    /**
     * Upper-cased with Locale.ROOT so the title's casing does not depend on the device locale.
     */
    private val renderTitle: (m_2, Int) -> Unit = h_2.b(
        1921266786,
        false,
        { composer: m_2, changed: Int ->
            // Skip the body when the composer reports nothing to redraw
            if (!composer.o((changed and 3) != 2, changed and 1)) {
                composer.M()
            } else {
                // The trailing mask leaves every parameter not passed here at its default
                a6_2.j(
                    g_2.a(R.string.magazine_title, composer, 0).uppercase(Locale.ROOT),
                    null,
                    a_2.a(com.flipboard.ui.core.R.color.text_tertiary, composer, 0),
                    0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    FontFamilies.BodyTextStyles.getBodyLarge(),
                    composer, 0, 0, 65530
                )
            }
        }
    ) as (m_2, Int) -> Unit

    /**
     * Same call as the title, but the text keeps its case and uses the small label style.
     */
    private val renderDescription: (m_2, Int) -> Unit = h_2.b(
        197813259,
        false,
        { composer: m_2, changed: Int ->
            if (!composer.o((changed and 3) != 2, changed and 1)) {
                composer.M()
            } else {
                a6_2.j(
                    g_2.a(R.string.magazine_description, composer, 0),
                    null,
                    a_2.a(com.flipboard.ui.core.R.color.text_tertiary, composer, 0),
                    0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    FontFamilies.HeadingTextStyles.getLabelSmall(),
                    composer, 0, 0, 65530
                )
            }
        }
    ) as (m_2, Int) -> Unit

    /**
     * Each getter returns the same lambda on every call, since it is built once.
     */
    fun getTitleComposable() = renderTitle

    fun getDescriptionComposable() = renderDescription
}
