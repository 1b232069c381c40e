/*
 * Sealed base that gives each list row an integer view type.
 */
package flipboard.gui.section

sealed class BaseListItem(val viewType: Int)
