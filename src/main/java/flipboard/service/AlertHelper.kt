package flipboard.service

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R

/**
 * Plain alerts with a title, a message and an OK button.
 */
object AlertHelper {
    /**
     * With finishOnDismiss the activity is finished once the alert is dismissed.
     */
    @JvmStatic
    fun showAlert(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) {
        if (activity.isFinishing) {
            return
        }
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, null)
        if (finishOnDismiss) {
            builder.setOnDismissListener { activity.finish() }
        }
        builder.show()
    }
}
