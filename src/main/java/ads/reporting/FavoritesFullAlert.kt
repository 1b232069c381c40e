/*
 * Shows a dialog telling the user that favorites are full, naming the section in the message, and
 * offering either to edit the home screen or to dismiss. The primary action runs an edit-home
 * action tagged as coming from the favorites-full alert and passes the optional callback through.
 * The object wrapper only forwards to the top-level function.
 */
package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AppDialog
import flipboard.gui.board.EditHomeAction
import flipboard.toolbox.usage.UsageEvent
import text.StringFormatter

fun showFavoritesFullAlert(activity: FlipboardActivity, sectionTitle: String?, itemRemovedDismiss: (() -> Unit)?) {
    val alertTitle = activity.getString(R.string.favorites_full_alert_title)
    val alertMessageFormat = activity.getString(R.string.favorites_full_alert_message_format)
    // A null section title is handed to the formatter unchanged.
    val alertMessage = StringFormatter.format(alertMessageFormat, sectionTitle)
    val dialog = AppDialog.Factory.createFromText(activity, alertTitle, alertMessage)
    dialog.setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
        trackEditHomeTapped(activity, itemRemovedDismiss)
    }

    // Only a label is set here, with no handler of its own.
    dialog.setSecondaryAction(R.string.not_now_button)

    dialog.show()
}

private fun trackEditHomeTapped(activity: FlipboardActivity, itemRemovedDismiss: (() -> Unit)?) {
    EditHomeAction(activity, UsageEvent.MethodEventData.favorites_full, itemRemovedDismiss).execute()
}

/** [showFavoritesFullAlert] under the name its callers use. */
object FavoritesFullAlert {
    fun show(activity: FlipboardActivity, sectionTitle: String?, itemRemovedDismiss: (() -> Unit)?) =
        showFavoritesFullAlert(activity, sectionTitle, itemRemovedDismiss)
}
