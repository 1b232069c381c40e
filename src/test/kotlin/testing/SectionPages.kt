package testing

import android.view.View
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.gui.section.item.FeedItemView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Opens [sectionId] in SectionActivity, with the intent the app builds for a tapped section. */
fun openSection(sectionId: String): SectionActivity {
    val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "feed", null, null, null, false)
    return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
}

/** Flips the section's pages, as the reader does, until a shown view matches [found]; returns that view. */
fun SectionActivity.flipTo(found: (View) -> Boolean): View {
    var flip: FlipView? = null
    await { flip = views(window.decorView).filterIsInstance<FlipView>().firstOrNull(); (flip?.adapter?.count ?: 0) > 1 }
    var page = 0
    var match: View? = null
    await {
        match = views(flip!!).firstOrNull { it.isShown && found(it) }
        if (match == null && page + 1 < flip!!.adapter!!.count) flip!!.setCurrentPage(++page, false)
        ShadowLooper.idleMainLooper()
        match != null
    }
    return match!!
}

/** Flips to the card that shows the item [itemId]. */
fun SectionActivity.flipToCard(itemId: String): View =
    flipTo { it is FeedItemView && runCatching { it.item?.id }.getOrNull() == itemId }
