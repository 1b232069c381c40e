package home.rows

/**
 * The kinds of rows on the TV home screen. A carousel's ordinal is also the view type of its items.
 */
enum class RowViewType {
    ITEM_CAROUSEL_LARGE,
    ITEM_CAROUSEL_SMALL,
    SECTION_GRID_ROW,
    PUBLISHER_GRID_ROW,
}
