package ui

import android.app.Dialog
import android.content.Context
import androidx.annotation.StringRes
import dialogs.ProgressDialog

/**
 * A cancelable dialog with a spinner and [message], shown while work runs.
 */
fun LoadingDialog(context: Context, message: CharSequence?): Dialog =
    ProgressDialog.create(context, message, true, true)

fun LoadingDialog(context: Context, @StringRes messageRes: Int): Dialog =
    LoadingDialog(context, context.getString(messageRes))
