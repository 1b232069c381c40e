package ui

import android.content.Context
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import app.prefs.ViewUtils

/**
 * Shows [text], or hides the view when there is none.
 */
fun TextView.bindText(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)
