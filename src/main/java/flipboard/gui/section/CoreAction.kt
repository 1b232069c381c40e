package flipboard.gui.section

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One button of the core actions bar: the social action it reports, its label and icon, and how
 * it shows its count and toggled state.
 */
class CoreAction(
    val action: SocialAction,
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    val canToggle: Boolean = false,
    @DrawableRes val toggledIconRes: Int = iconRes,
    val isTintedWhenToggled: Boolean = true,
    val isClickableWhenHidden: Boolean = false,
    val countVisibility: CountVisibility = CountVisibility.INVISIBLE_IF_ZERO,
) {
    /** When the count next to the button shows. */
    enum class CountVisibility {
        /** Shown unless the count is 0. */
        INVISIBLE_IF_ZERO,

        /** Never shown. */
        ALWAYS_GONE
    }
}
