package flipboard.gui.section

import android.view.View
import app.feed.ValidItem
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The item opener of SectionItemNavigator.kt, under the object name its callers use.
 */
object SectionItemNavigator {
    @JvmStatic
    fun openItem(item: ValidItem<FeedItem>, section: Section, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, wasPreselected: Boolean, viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean = false, isNavFromItemPromoted: Boolean = false) =
        flipboard.gui.section.openItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isNavFromItemPromoted)
}
