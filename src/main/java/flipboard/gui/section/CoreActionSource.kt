/*
 * Marks whether a core action comes from one feed item or a whole section.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class CoreActionSource {
    class ItemSource(val item: FeedItem) : CoreActionSource()
    class SectionSource(val section: Section) : CoreActionSource()
}
