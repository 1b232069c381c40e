/*
 * Lists the two shapes a square-family tile can take.
 */
package flipboard.gui.section.item

enum class SquareTileType { STANDARD_SQUARE, TALL }
