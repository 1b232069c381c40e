package flipboard.jira

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Base of the issue-tracker screens. The page name is the screen name usage events carry.
 */
abstract class JiraActivity : FlipboardActivity() {
    abstract fun getPageName(): String

    abstract fun onItemsLoaded(section: Section?, items: List<FeedItem>?)

    override fun getScreenName(): String = getPageName()
}
