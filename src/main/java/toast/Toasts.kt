package toast

import android.content.Context
import app.prefs.ViewUtils

/**
 * Shows [message] in a short toast.
 */
fun showToast(context: Context, message: CharSequence) = ViewUtils.showToast(context, message)
