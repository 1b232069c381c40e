package dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * A dialog asking to confirm an action. Either button, or a tap outside, closes it through
 * [onDismiss]; the positive button runs [positiveAction] first.
 */
@Composable
fun ConfirmationDialog(
    onDismiss: () -> Unit,
    positiveActionText: String,
    positiveAction: () -> Unit,
    negativeActionText: String,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                positiveAction()
                onDismiss()
            }) {
                Text(positiveActionText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(negativeActionText)
            }
        },
        title = title,
        text = text,
    )
}
