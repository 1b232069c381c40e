/*
 * Builds the widget settings screen from two parts: an optional row that asks the launcher to pin
 * the medium widget, and a category of radio rows for the widget update interval. The pin row
 * needs API 26 and support from the launcher. The interval rows read and write the interval
 * through the widget manager. When no interval is stored yet, NEVER is saved first so that a row
 * can start checked.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import text.IntentFlags

class WidgetSettingsFragment : PreferenceFragmentCompat() {
	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		val context = requireContext()
		val screen = preferenceManager.createPreferenceScreen(context)
		addWidgetPreferences(context, screen)
		addUpdateFrequencyPreferences(context, screen)
		setPreferenceScreen(screen)
	}

	private fun addWidgetPreferences(context: Context, screen: PreferenceScreen) {
		// Pinning widgets from within the app needs API 26; on older versions this section is
		// skipped entirely.
		if (Build.VERSION.SDK_INT < 26) return

		FLPreferenceCategory(context).apply {
			setOrderingAsAdded(true)
			setIconSpaceReserved(false)
		}.also { category ->
			screen.addPreference(category)

			// The return below exits the whole method because apply is inline. The category has
			// already been added by then, so it stays on screen empty when the service is null or
			// pinning is not supported.
			context.getSystemService(AppWidgetManager::class.java)?.apply {
				if (isRequestPinAppWidgetSupported.not()) {
					return
				}
				Preference(context).apply {
					setTitle(R.string.add_widget_to_home)
					setOnPreferenceClickListener {
						// Logs a usage event before making the pin request.
						UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
							set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
						}.submit()

						// Request code 0 with FLAG_UPDATE_CURRENT means repeated clicks reuse one
						// PendingIntent, which is updated in place. It targets the pin broadcast
						// receiver and serves as the success callback for the request.
						val pendingIntent = PendingIntent.getBroadcast(
								context,
								0,
								Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
								IntentFlags.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)
						)
						// Passes no extras, and the boolean result of the request is ignored.
						requestPinAppWidget(
								ComponentName(context, FlipboardWidgetMedium::class.java),
								null,
								pendingIntent
						)
						true
					}
					setIconSpaceReserved(false)
				}.also {
					category.addPreference(it)
				}
			}
		}
	}

	private fun addUpdateFrequencyPreferences(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context).apply {
			setTitle(R.string.widget_update_frequency)
			setIconSpaceReserved(false)
		}
		screen.addPreference(category)

		// Without a stored interval no row would match, so NEVER is stored first.
		if (FlipboardWidgetManager.getPrefs().contains("pref_key_widget_update_interval_millis").not()) {
			FlipboardWidgetManager.setUpdateInterval(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
		}

		val checkedPreference = arrayOfNulls<RadioButtonPreference>(1)
		FlipboardWidgetManager.Companion.UpdateInterval.entries.forEach { interval ->
			RadioButtonPreference(context).apply {
				setTitle(interval.displayNameResId)
				// A row is checked when its interval matches the one read back from the widget
				// prefs.
				setChecked(FlipboardWidgetManager.getUpdateInterval() == interval)

				if (isChecked()) {
					checkedPreference[0] = this
				}

				setOnPreferenceClickListener {
					if (checkedPreference[0] != this) {
						(checkedPreference[0] as? CheckBoxPreference)?.setChecked(false)
						checkedPreference[0] = this
					}
					// Saved on every click, including a repeat click on the row that is already
					// checked.
					FlipboardWidgetManager.setUpdateInterval(interval)
					true
				}
				setIconSpaceReserved(false)
			}.also {
				category.addPreference(it)
			}
		}
	}
}
