/*
 * Row data for a carousel: one section's video items, plus the carousel view type.
 */
package home.rows

import app.feed.AbstractVideoItem
import flipboard.model.FeedItem

class CarouselRow(val items: List<AbstractVideoItem<FeedItem>>, val sectionId: String, viewType: RowViewType) : HomeRow(viewType)
