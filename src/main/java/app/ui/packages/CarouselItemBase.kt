package app.ui.packages

/**
 * A row after which an ad may be placed. The adapter marks it once its content has been read for
 * brand safety.
 */
interface DividerItemBase {
    var isBrandSafetyChecked: Boolean
        get() = (this as BasePackageItem).brandSafetyChecked
        set(value) {
            (this as BasePackageItem).brandSafetyChecked = value
        }
}

/**
 * A row that holds feed content; its items count towards the ad spacing and brand safety.
 */
interface CarouselItemBase : DividerItemBase
