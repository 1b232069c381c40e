package flipboard.activities

/**
 * Private, so only code in this file can refer to these targets.
 */
private enum class NavigationTarget {
    TOP,
    ALL_SECTIONS,
    SECTION,
    ITEM,
    ITEM_COMMENTARY
}
