package flipboard.activities

/**
 * The screens the JSON explorer can show.
 */
enum class NavigationTarget {
    TOP,
    ALL_SECTIONS,
    SECTION,
    ITEM,
    ITEM_COMMENTARY
}
