package app.ui.packages

/**
 * Base class of the items that make up a package.
 */
sealed class BasePackageItem constructor(val viewType: ViewType, val isFullPage: Boolean, private val allowShowTopDivider: Boolean, private val allowShowBottomDivider: Boolean) {
    /**
     * Whether a divider may be drawn below or above this item, as fixed by the subclass
     * constructor.
     */
    val allowsBottomDivider
        get() = allowShowBottomDivider
    val allowsTopDivider
        get() = allowShowTopDivider
}
