/*
 * A divider package entry whose brand-safety flag starts false.
 */
package app.ui.packages

class DividerItem(
    override var isBrandSafetyOk: Boolean = false
) : BasePackageItem(ViewType.DIVIDER, false, false, false), Collapsible
