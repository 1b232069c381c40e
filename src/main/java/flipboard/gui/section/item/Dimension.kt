/*
 * Names the two axes, height and width, as enum constants.
 */
package flipboard.gui.section.item

enum class Dimension {
    HEIGHT,
    WIDTH
}
