package dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import app.ui.button.FLButtonDefaults

/**
 * A two-button alert. Either button defaults to [onDismissRequest] when given no action.
 */
@Composable
fun FLAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String,
    onConfirm: () -> Unit = onDismissRequest,
    onDismiss: () -> Unit = onDismissRequest,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm, colors = FLButtonDefaults.textButtonColors) { Text(confirmButtonText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = FLButtonDefaults.textButtonColorsPrimaryText) { Text(dismissButtonText) }
        },
        title = title,
        text = text,
    )
}

@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String,
    onConfirmClick: () -> Unit = onDismissRequest,
    onDismissClick: () -> Unit = onDismissRequest,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = FLAlertDialog(onDismissRequest, confirmButtonText, dismissButtonText, onConfirmClick, onDismissClick, title, text)
