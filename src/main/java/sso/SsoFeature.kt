package sso

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Whether saved-credential (Smart Lock) support is used on this build.
 */
object SsoFeature {
    @JvmStatic
    fun isEnabled(context: Context): Boolean = !FlipboardManager.restrictedBuild
}
