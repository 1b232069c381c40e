package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import text.ColorUtils;

/**
 * A TextView that is used to show a username. A badge is shown at the right side when a
 * verified type is set.
 */
public class UsernameTextView extends FLTextView {
    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any non-null verifiedType, including an empty one, shows the badge. Null removes both the
     * badge and its padding.
     */
    public void setVerifiedType(String verifiedType) {
        // Update compound drawable based on the verified type
        int drawableId = verifiedType != null
                ? flipboard.core.R.drawable.vip_account
                : 0;
        // The badge goes in the end (right) slot.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        // Update padding
        int paddingDim = drawableId != 0
                ? ColorUtils.dimenToInt(getResources().getDimension(flipboard.core.R.dimen.item_space_very_small), getContext())
                : 0;
        setCompoundDrawablePadding(paddingDim);
    }
}
