package social

import commentary.CommentaryPresenter
import commentary.CommentaryTab
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.WebActions

/** The social actions on an item of a feed: like, comment and flip. */
object FeedActionTracker {

    /** Likes [item] of [section], or takes the like back. */
    @JvmStatic
    fun likeItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, magazineSectionComments: Boolean) {
        WebActions.toggleLike(activity, section, item, navFrom, null, item.service, false)
    }

    /**
     * Opens the comments of [item]; [magazineSectionComments] when they are the comments of a
     * magazine rather than of one item.
     */
    @JvmStatic
    fun openComments(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, expandCaptionOnOpen: Boolean, magazineSectionComments: Boolean) {
        activity.startActivity(
            CommentaryPresenter.createIntent(activity, item, section, CommentaryTab.COMMENTS, expandCaptionOnOpen, magazineSectionComments, navFrom)
        )
    }

    /** Flips [item] into one of the user's magazines. */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, magazineSectionComments: Boolean) {
        WebActions.flipItem(activity, item.service ?: "flipboard", section, item, navFrom, null, false)
    }
}
