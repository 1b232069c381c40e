package app.ui.packages

import android.widget.TextView
import app.prefs.ViewUtils

/**
 * Shows [text], or hides the view when there is none.
 */
fun TextView.setTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)
