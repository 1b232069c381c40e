package flipboard.gui.search

import app.feed.GalleryItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Type 9, a post shown within a section.
 */
class SectionPostItem(val section: Section, val postItem: GalleryItem<FeedItem>) : SearchListItem(9)
