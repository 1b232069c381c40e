package ads2

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.core.R

/**
 * The row an ActionSheet shows while its actions load: a spinning progress bar in the middle of
 * the row.
 */
class LoadingIndicator(context: Context) : FrameLayout(context) {
    init {
        val padding = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)
        setPadding(padding, padding, padding, padding)
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        addView(progressBar, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
