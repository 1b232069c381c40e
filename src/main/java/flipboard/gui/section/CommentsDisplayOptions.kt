/*
 * Sealed comment display options with two flags shared by every variant; the item variant also
 * carries the feed item and defaults both flags to false.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class CommentsDisplayOptions(val expandCaptionOnOpen: Boolean,
                                    val isMagazineSectionComments: Boolean) {
    val magazineSectionComments: Boolean get() = isMagazineSectionComments
    class CommentsDisplayItemOptions(val item: FeedItem, expandCaptionOnOpen: Boolean = false, isMagazineSectionComments: Boolean = false) : CommentsDisplayOptions(expandCaptionOnOpen, isMagazineSectionComments)
}
