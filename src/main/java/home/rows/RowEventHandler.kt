package home.rows

import android.view.View
import app.feed.AbstractVideoItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * Receives the clicks of the TV home screen's rows.
 */
interface RowEventHandler {
    /** A video of a carousel was clicked; sectionId is the carousel's section. */
    fun onItemClick(item: AbstractVideoItem<FeedItem>, sectionId: String, view: View)

    /** A publisher or section tile was clicked. */
    fun onSectionLinkClick(sectionLink: ValidSectionLink)
}
