/*
 * Immutable list row describing one section action: label, optional description, icon resource and
 * the callback run on selection.
 */
package flipboard.gui.section

internal class SectionActionItem internal constructor(
        internal val actionName: String,
        internal val actionDescription: String?,
        internal val actionIconResId: Int,
        internal val doAction: () -> Unit) : BaseListItem(1) {
}
