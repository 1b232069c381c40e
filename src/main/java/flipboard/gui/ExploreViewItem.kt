/*
 * One explore page: its title, group id and the drawer items it lists.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

data class ExploreViewItem(val title: String, val groupId: String, val itemList: List<ContentDrawerListItem>)
