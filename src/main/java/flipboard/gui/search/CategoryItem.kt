/*
 * Search list entry of type 4 pairing a category with a title.
 */
package flipboard.gui.search

class CategoryItem(
        val category: String,
        val title: String
) : SearchListItem(4)
