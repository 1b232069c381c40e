/*
 * Builds a popup menu whose items each run their own lambda when picked. Every add call puts an
 * item into the PopupMenu and stores its handler under the returned MenuItem. The single listener
 * set in init looks up the clicked item and runs its handler.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class OverflowMenu(context: Context, anchor: View) {
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)
    private val clickHandlers: MutableMap<MenuItem, () -> Unit> = mutableMapOf()

    init {
        popupMenu.setOnMenuItemClickListener { menuItem ->
            val clickHandler = clickHandlers.get(menuItem)
            clickHandler?.invoke()
            // Reports the click as handled only when a handler was found for the item.
            clickHandler != null
        }
    }

    fun addItemById(titleId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(titleId).setEnabled(enabled)
        // The tooltip repeats the item's title.
        MenuItemCompat.setTooltipText(menuItem, menuItem.title)
        clickHandlers.put(menuItem, clickHandler)
    }

    fun addEnabledItem(titleId: Int, enabled: Boolean, clickHandler: () -> Unit) = addItemById(titleId, enabled, clickHandler)

    fun addItemByTitle(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        MenuItemCompat.setTooltipText(menuItem, menuItem.title)
        clickHandlers.put(menuItem, clickHandler)
    }

    fun show() {
        popupMenu.show()
    }
}
