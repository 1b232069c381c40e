/*
 * Search list entry of type 3; service stays null unless passed.
 */
package flipboard.gui.search

class MoreResultsItem(
        val category: String,
        val title: String,
        val moreResult: String,
        val isSocialResult: Boolean,
        val service: String? = null
) : SearchListItem(3)
