/*
 * Shows a popover explaining the reader view, anchored to a given view. showIfNeeded checks a
 * config flag and a stored visited flag. It then posts the popup to run later on the anchor's
 * message queue. Showing the popup sets the visited flag, so later calls skip it.
 */
package ads2

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingHolder
import flipboard.service.SettingsPreferences
import java.util.Locale

object ReaderViewEducation {

    private fun shouldShowEducation(): Boolean {
        return ConfigLoader.getConfig().readerEduEnabled && !SettingsPreferences.getSettingsPrefs().getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderEnabled(): Boolean {
        val c = ConfigSettingHolder.getConfigSetting()
        // The locale is compared in its full toString form, such as en_US, so only an exact entry
        // in the list excludes it.
        return c.readerEnabled && !c.readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }

 private fun showEducationPopup(context: Context, view: View) {
    val popover = PopoverWindow(
        context, view, PopoverWindow.Orientation.VERTICAL,
        hintText = R.string.reader_view_edu_text, useHintStyle = true, onAnchorClick = ::dismissPopup
    )
     popover.isOutsideTouchable = true
     popover.closeOnTap = true
     popover.show()
     // Marks the education as seen when it is shown, not when it is dismissed.
     with(SettingsPreferences.getSettingsPrefs().edit()) {
         putBoolean("reader_view_visited", true)
         apply()
     }
 }

    private fun dismissPopup(popupWindow: PopupWindow) {
        popupWindow.dismiss()
    }

    /* Shows the reader view education popup if it is enabled and the reader view has not been visited yet */
    fun showIfNeeded(context: Context, anchorView: View) {
        if (shouldShowEducation()) {
            anchorView.post {
                showEducationPopup(context, anchorView)
            }
        }
    }
}
