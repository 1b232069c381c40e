package app.ui.packages

/**
 * A row that can be shown expanded or collapsed. Rows without a state of their own stay
 * collapsed.
 */
interface Collapsible {

    fun setExpanded(expanded: Boolean) {}

    fun isExpanded(): Boolean = false

    /** Whether an ad may be placed at this row under brand safety; rows that hold no flag say no. */
    var isBrandSafetyOk: Boolean
        get() = false
        set(value) {}
}
