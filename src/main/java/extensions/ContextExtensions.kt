package extensions

import android.content.Context
import androidx.annotation.ColorRes
import app.prefs.ViewUtils

/** The colour of the resource [colorRes] in this context's theme. */
fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ViewUtils.getColorCompat(this, colorRes)
