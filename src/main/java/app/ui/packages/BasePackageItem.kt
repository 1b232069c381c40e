package app.ui.packages

import app.feed.GroupItem
import flipboard.model.FeedItem

/**
 * Base class of the items that make up a package.
 */
sealed class BasePackageItem constructor(val viewType: ViewType, val isFullPage: Boolean, private val allowShowTopDivider: Boolean, private val allowShowBottomDivider: Boolean) {
    /**
     * The form the feed rows use: a row inset on big screens, or one with a header or footer,
     * may have dividers drawn next to it; headers and covers pass all false and get none.
     */
    constructor(
        viewType: ViewType,
        isFullPage: Boolean = false,
        insetForBigScreen: Boolean = false,
        shouldShowRefreshMessage: Boolean = false,
        group: GroupItem<FeedItem>? = null,
        large: Boolean = false,
        hasHeader: Boolean = false,
        hasFooter: Boolean = false,
        pinSafe: Boolean = false,
        collapsible: Boolean = false,
        expandable: Boolean = false,
    ) : this(viewType, isFullPage, insetForBigScreen || hasHeader, insetForBigScreen || hasFooter)

    /**
     * Set by the adapter once this row's content has been read for brand-safety targeting.
     */
    internal var brandSafetyChecked: Boolean = false

    /**
     * Whether a divider may be drawn below or above this item, as fixed by the subclass
     * constructor.
     */
    fun allowsBottomDivider() = allowShowBottomDivider
    fun allowsTopDivider() = allowShowTopDivider
}
