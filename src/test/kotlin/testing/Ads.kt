package testing

import app.consent.ConsentManager
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPagerAdapter
import flipboard.service.FlipboardManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launcher -> home for a reader past the first launch; the home's prompt chain retrieves the consent first. */
fun startHome(): HomeCarouselActivity {
    val manager = FlipboardManager.instance
    manager.markFirstLaunchDone()
    await { manager.user.sections.isNotEmpty() }
    Robolectric.buildActivity(LaunchActivity::class.java).setup()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
    await { !ConsentManager.isWaitingForConsent() }
    return home
}

/** Flips forward a page at a time, as the reader does (each flip lands on its page), until it lands on a page [found] accepts. */
fun SectionActivity.flipForwardTo(found: (Group) -> Boolean): FlipView {
    var flip: FlipView? = null
    await { flip = views(window.decorView).filterIsInstance<FlipView>().firstOrNull(); (flip?.adapter?.count ?: 0) > 1 }
    val pages = flip!!.adapter as SectionPagerAdapter
    var target = flip!!.currentPageIndex
    await {
        val landed = flip!!.currentPageIndex == target
        val match = landed && pages.getGroups().getOrNull(target)?.let(found) == true
        if (landed && !match && target + 1 < pages.count) flip!!.setCurrentPage(++target, true)
        match
    }
    return flip!!
}
