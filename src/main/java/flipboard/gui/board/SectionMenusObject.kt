package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The board and magazine entries of a section's overflow menu, built from the menu extensions in
 * SectionMenus.kt.
 */
object SectionMenus {

    /** A board (or a section inside one) gets its edit entry, or the personalize entry. */
    fun addBoardItems(menu: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
            menu.addEditOrPersonalizeItem(flipboardActivity, section, navMethod, navFrom, onSelect)

    /** A magazine gets the edit entry when the user is its author. */
    fun addMagazineItems(menu: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
            menu.addEditItemIfOwned(flipboardActivity, section, navMethod, navFrom, onSelect)
}
