/*
 * Enumerates two layout choices, a carousel and a grid, with no other data.
 */
package flipboard.gui.section.item

enum class LayoutMode {
    CAROUSEL,
    GRID,
}
