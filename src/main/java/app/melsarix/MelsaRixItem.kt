package app.melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * One entry of the magazine grid that [MelsaRixController] shows. viewType is what the grid's
 * adapter reports for the entry: headers are 0 and the placeholder that stands in for all boards
 * is the custom feed info row (3); both span the whole grid width.
 */
sealed class MelsaRixItem(val viewType: Int) {

    /** A section title above a group of tiles. */
    class GridHeaderItem(val title: String) : MelsaRixItem(TYPE_HEADER)

    /** A magazine tile. */
    class GridProfileItem(val magazine: Magazine) : MelsaRixItem(TYPE_MAGAZINE)

    /** A board tile. */
    class GridMagazineItem(val tocSection: TocSection) : MelsaRixItem(TYPE_BOARD)

    /** Stands in for all boards when boards are shown elsewhere. */
    class GridPlaceholderItem : MelsaRixItem(TYPE_CUSTOM_FEED_INFO)

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_MAGAZINE = 1
        const val TYPE_BOARD = 2
        const val TYPE_CUSTOM_FEED_INFO = 3
    }
}
