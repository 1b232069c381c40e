/*
 * List item holding an optional title and name plus a callback.
 */
package flipboard.gui.section

class TextAction(val title: String?, val actionName: String? = null, val doAction: () -> Unit = { }) : BaseListItem(0)
