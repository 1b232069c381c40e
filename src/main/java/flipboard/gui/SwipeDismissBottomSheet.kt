/*
 * Keeps the sheet's hideable flag tied to its own swipeDismissable field, whether cancelability or
 * the swipe setting changes last.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R

// Bottom sheet dialog that reapplies its swipe-dismiss setting whenever cancelability changes.
internal class SwipeDismissBottomSheet constructor(
    context: Context,
    theme: Int = R.style.BottomSheetTheme
) : BottomSheetDialog(context, theme) {
    private var swipeDismissable = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // Set after super, which can reset hideable from cancelability, so the stored swipe
        // setting wins.
        behavior.isHideable = swipeDismissable
    }

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
        behavior.isHideable = swipeDismissable
    }
}
