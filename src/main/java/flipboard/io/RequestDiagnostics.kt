package flipboard.io

import android.os.Build
import flipboard.service.FlipboardManager
import java.util.Locale
import java.util.TimeZone

/**
 * What a request's outcome depends on, for issue reports: the app's version, the device and its
 * system, locale and time zone.
 */
object RequestDiagnostics {
    @JvmStatic
    fun diagnosticInfo(): Map<String, Any?> = mapOf(
        "app_version" to FlipboardManager.instance.userAgent,
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "device" to Build.MANUFACTURER + " " + Build.MODEL,
        "locale" to Locale.getDefault().toString(),
        "time_zone" to TimeZone.getDefault().id
    )
}
