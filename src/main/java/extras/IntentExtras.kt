package extras

import android.content.Intent
import app.prefs.ViewUtils
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The section, item and nav-from extras that screens hand to one another, stored the way
 * [ViewUtils] stores them.
 */
object IntentExtras {

    /** Stores the section's id; a null section stores nothing. */
    fun putSection(intent: Intent, section: Section?) {
        section?.let { ViewUtils.putSection(intent, it) }
    }

    fun getSection(intent: Intent): Section? = ViewUtils.sectionOf(intent)

    fun putNavFrom(intent: Intent, navFrom: String?) = ViewUtils.putNavFrom(intent, navFrom)

    fun getNavFrom(intent: Intent): String? = ViewUtils.navFromOf(intent)

    /** Stores the item's id; the item is found again in the stored section. */
    fun putFeedItem(intent: Intent, item: FeedItem?) {
        item?.let { ViewUtils.putItem(intent, it) }
    }

    fun getFeedItem(intent: Intent): FeedItem? = ViewUtils.feedItemOf(intent)

    fun putItem(intent: Intent, item: FeedItem?) = putFeedItem(intent, item)

    fun getItem(intent: Intent): FeedItem? = getFeedItem(intent)
}
