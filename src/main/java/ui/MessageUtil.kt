package ui

import android.view.View

/**
 * Short messages shown to the user at the bottom of a screen.
 */
object MessageUtil {

    /**
     * Shows [message] in a snackbar on [view] for [duration] milliseconds; nothing is shown while
     * the screen has no view.
     */
    fun showMessage(view: View?, message: CharSequence, duration: Int) {
        view ?: return
        ads2.AppRestarter.showSnackbar(view, message, duration)
    }
}
