/*
 * Holds one menu entry's name and icon resource ids with its action.
 */
package flipboard.gui

class MenuOption internal constructor(internal val optionNameResId: Int, internal
val optionIconResId: Int, internal val optionAction: () -> Unit)
