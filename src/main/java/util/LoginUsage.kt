package util

import android.content.Context
import ads2.SignInManager.SignInMethod
import ads2.SignInManager.UserCredential
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the account login screen, and the sign-in method used last.
 */
object LoginUsage {
    private const val PREF_LAST_SIGN_IN_METHOD = "pref_last_sign_in_method"

    @JvmStatic
    fun isNetworkUnavailable(context: Context): Boolean = !FlipboardManager.instance.networkManager.isConnected()

    @JvmStatic
    fun trackEnter(inFirstLaunch: Boolean, pageName: String, navFrom: String, category: UsageEvent.EventCategory) {
        UsageEvent.create(UsageEvent.EventAction.enter, category)
            .set(UsageEvent.CommonEventData.type, pageName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else lastUsedMethod())
            .submit()
    }

    @JvmStatic
    fun trackEmailStart(inFirstLaunch: Boolean, category: UsageEvent.EventCategory, navFrom: String, signInMethod: SignInMethod) {
        UsageEvent.create(UsageEvent.EventAction.enter, category)
            .set(UsageEvent.CommonEventData.type, "email")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, signInMethod)
            .submit()
    }

    /**
     * A sign-in method is remembered only when the exit was a success.
     */
    @JvmStatic
    fun trackExit(
        inFirstLaunch: Boolean, category: UsageEvent.EventCategory, pageName: String, navFrom: String,
        signInMethod: SignInMethod?, isExistingUser: Boolean, userCredential: UserCredential?, success: Int
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, category)
            .set(UsageEvent.CommonEventData.type, pageName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
        if (signInMethod != null) {
            event.set(UsageEvent.CommonEventData.method, signInMethod)
            event.set(UsageEvent.CommonEventData.target_id,
                if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            if (success == 1) {
                FlipboardManager.instance.sharedPreferences.edit().putString(PREF_LAST_SIGN_IN_METHOD, signInMethod.name).apply()
            }
        }
        event.submit()
    }

    @JvmStatic
    fun lastUsedMethod(): Any =
        FlipboardManager.instance.sharedPreferences.getString(PREF_LAST_SIGN_IN_METHOD, null) ?: UsageEvent.MethodEventData.unknown
}
