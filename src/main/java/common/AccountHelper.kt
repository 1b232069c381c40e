package common

import flipboard.service.FlipboardManager

/**
 * Questions about the signed-in account.
 */
object AccountHelper {
    /** True while the user has no Flipboard account (not signed in). */
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.user.isAnonymous
}
