/*
 * Search list entry of type 5 holding a title and separator flag.
 */
package flipboard.gui.search

class HeaderItem(
        val title: String,
        val showSeparator: Boolean
) : SearchListItem(5)
