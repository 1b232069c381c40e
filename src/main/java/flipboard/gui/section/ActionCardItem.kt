/*
 * Data for an action card row: texts, image choices, a placeholder, tap callbacks and an optional
 * action icon. The row always reports view type 1.
 */
package flipboard.gui.section

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * The action icon and its tint default to 0, and doAction defaults to null.
 */
class ActionCardItem(
        val title: String?,
        val description: String?,
        val service: String? = null,
        val image: Image? = null,
        val validImage: ValidImage? = null,
        @DrawableRes val placeholderResId: Int,
        val clipRound: Boolean,
        val openItem: () -> Unit,
        @DrawableRes val actionIconResId: Int = 0,
        @ColorRes val actionIconTintColorResId: Int = 0,
        val doAction: (() -> Unit)? = null) : BaseListItem(1)
