package text

import android.content.pm.PackageManager

/** Whether the app with [packageName] is installed on the device. */
fun PackageManager.isPackageInstalled(packageName: String): Boolean = try {
    getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
