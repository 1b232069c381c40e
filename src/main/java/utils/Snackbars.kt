package utils

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the string [messageRes] in a snackbar anchored on this view, with an [actionRes] button that hands the
 * tapped view to [onAction].
 */
fun View.showActionSnackbar(context: Context, @StringRes messageRes: Int, @StringRes actionRes: Int, onAction: (View) -> Unit) {
    Snackbar.make(this, context.getString(messageRes), Snackbar.LENGTH_LONG)
        .setAction(context.getString(actionRes)) { view -> onAction(view) }
        .show()
}
