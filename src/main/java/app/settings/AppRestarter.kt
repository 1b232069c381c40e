package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.ContextCompat
import text.IntentFlags
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.activities.LaunchActivity
import flipboard.core.R
import ads2.DialogBuilders

/****
 * Contains reusable components related to restarting the app.
 */
object AppRestarter {
    /**
     * Restarts the app by killing the current process and starting a new one.
     * @param context The Context to use for starting the new activity.
     */
    fun restartApp(context: Context) {
        // Start LaunchActivity as a new task. This will be the entry point for the restarted app.
        val intent = Intent(context, LaunchActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK makes the relaunched LaunchActivity start in a
            // fresh task with no old activities.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
        // intent, so the alarm uses the new one.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, IntentFlags.pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT, false))

        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm must be scheduled before the process is killed. If no AlarmManager is
        // returned, the process is still killed and nothing relaunches it.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent) // .1 seconds from now

        // Move the current task to the background.
        (context as? Activity)?.moveTaskToBack(true)

        // Kill the current app process.
        android.os.Process.killProcess(android.os.Process.myPid())

    }

    /**
     * Shows a confirmation dialog boiler plate that asks for an app restart
     */
    fun showRestartDialog(context: Context, title: String, messageOverride: String? = null){
        DialogBuilders.withTitle(AlertDialogBuilder(context), title)
            .setMessage(messageOverride ?: context.getString(R.string.restart_dialog_text))
            .setPositiveButton("Close App") { dialog, which -> onCloseAppClick(context, dialog, which) }
            .setNegativeButton(R.string.restart_dialog_button_later, null)
            .show()
    }

    private fun onCloseAppClick(context: Context, dialog: DialogInterface, which: Int) {
        // The dialog and button id are not used. Any positive click restarts.
        restartApp(context)
    }
}
