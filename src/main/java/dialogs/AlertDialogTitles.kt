package dialogs

import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

// Chainable setters of AlertDialog builders (MaterialAlertDialogBuilder among them) that keep the
// builder's own type.

fun <B : AlertDialog.Builder> B.withTitle(@StringRes titleRes: Int): B = apply { setTitle(titleRes) }

fun <B : AlertDialog.Builder> B.withTitle(title: CharSequence?): B = apply { setTitle(title) }

fun <B : AlertDialog.Builder> B.withTitleText(title: CharSequence?): B = withTitle(title)

fun <B : AlertDialog.Builder> B.setTitleText(@StringRes titleRes: Int): B = withTitle(titleRes)

fun <B : AlertDialog.Builder> B.setTitleText(title: CharSequence?): B = withTitle(title)

fun <B : AlertDialog.Builder> B.setDialogTitle(@StringRes titleRes: Int): B = withTitle(titleRes)

fun <B : AlertDialog.Builder> B.setDialogTitle(title: CharSequence?): B = withTitle(title)

fun <B : AlertDialog.Builder> B.setMessageText(@StringRes messageRes: Int): B = apply { setMessage(messageRes) }

fun <B : AlertDialog.Builder> B.setMessageText(message: CharSequence?): B = apply { setMessage(message) }

fun <B : AlertDialog.Builder> B.setNeutralButtonText(@StringRes textRes: Int, listener: DialogInterface.OnClickListener?): B =
    apply { setNeutralButton(textRes, listener) }
