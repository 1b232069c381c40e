package ads2

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.BaseTransientBottomBar

/** Helpers for alert dialog builders and snackbars. */
object DialogBuilders {

    /** Sets the title of [builder] and returns it for chaining. */
    @JvmStatic
    fun <B : AlertDialog.Builder> withTitle(builder: B, @StringRes titleRes: Int): B = builder.apply { setTitle(titleRes) }

    @JvmStatic
    fun <B : AlertDialog.Builder> withTitle(builder: B, title: CharSequence?): B = builder.apply { setTitle(title) }

    @JvmStatic
    fun <B : AlertDialog.Builder> setTitle(builder: B, title: CharSequence?): B = withTitle(builder, title)

    @JvmStatic
    fun <B : AlertDialog.Builder> applyTitle(builder: B, title: CharSequence?): B = withTitle(builder, title)

    /** Dismisses [bar] if it is still shown or waiting to be. */
    @JvmStatic
    fun safeDismiss(bar: BaseTransientBottomBar<*>) {
        if (bar.isShownOrQueued) bar.dismiss()
    }
}
