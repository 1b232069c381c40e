package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import app.prefs.ViewUtils

/**
 * The tag shown on an item the magazine's owner pinned to the top.
 */
class PinnedItemTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** On a tablet page the tag takes the page's secondary text colour, or keeps its own. */
    fun setTabletColorScheme(tablet: Boolean) {
        if (tablet) {
            setTextColor(ViewUtils.getThemeColor(context, R.attr.textSecondary))
        }
    }
}
