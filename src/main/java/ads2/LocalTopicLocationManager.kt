package ads2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.util.Logger

/**
 * The device location that local topics and local ad targeting use. The user is asked once, on
 * app launch, to share it (or again from settings, or on every launch when the developer switch
 * "pref_key_should_show_location_dialog" is on); nothing is read without the location permission.
 */
object LocalTopicLocationManager {
    private const val REQUEST_CODE_LOCATION = 7412
    private const val KEY_PROMPT_SHOWN = "local_topics_location_prompt_shown"
    private const val KEY_SHOW_PROMPT_ON_LAUNCH = "pref_key_should_show_location_dialog"

    private val log = Logger.create("local topics location")

    private val context: Context
        get() = FlipboardManager.instance.context

    private fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /** Whether the device can give a location at all, so local content can be offered. */
    fun isLocationAvailableForUser(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
    }

    /** The newest location any provider last knew, or null without permission or a fix. */
    @Suppress("MissingPermission")
    fun getLastLocation(): Location? {
        val context = context
        if (!hasPermission(context)) {
            return null
        }
        val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return null
        return try {
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            log.d("no location: ${e.message}")
            null
        }
    }

    /**
     * Asks for what is still missing: the location permission first, then (with the permission)
     * the system location setting, whose result comes back to [onLocationSettingsResult].
     */
    fun onLocationPromptRequested(activity: FlipboardActivity, navFrom: String) {
        log.d("location prompt from $navFrom")
        SettingsPreferences.getSettingsPrefs().edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
        if (!hasPermission(activity)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION
            )
        } else if (!isLocationEnabled(activity)) {
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION)
        }
    }

    /** Handles the return from the location settings; other request codes are not ours. */
    fun onLocationSettingsResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode != REQUEST_CODE_LOCATION) {
            return
        }
        val enabled = isLocationEnabled(activity)
        log.d("location settings result $resultCode from $navFrom, location enabled: $enabled, has location: ${getLastLocation() != null}")
    }

    /**
     * Shows the location prompt when it is due: location is available, not yet shared and the
     * prompt was not shown before (or the developer switch asks for it on every launch).
     * Returns whether it was shown.
     */
    fun maybeShowPrompts(activity: FlipboardActivity, navFrom: String): Boolean {
        val prefs = SettingsPreferences.getSettingsPrefs()
        val due = prefs.getBoolean(KEY_SHOW_PROMPT_ON_LAUNCH, false) || !prefs.getBoolean(KEY_PROMPT_SHOWN, false)
        if (!due || !isLocationAvailableForUser() || (hasPermission(activity) && isLocationEnabled(activity))) {
            return false
        }
        onLocationPromptRequested(activity, navFrom)
        return true
    }
}
