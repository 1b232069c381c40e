package testing

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Crashlytics on the JVM host: the app's manifest here has no merged Firebase providers, so FirebaseApp is never
 * set up and FirebaseCrashlytics.getInstance() throws. This instance takes the reports and drops them.
 */
@Implements(FirebaseCrashlytics::class)
class ShadowCrashlytics {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseCrashlytics =
            ReflectionHelpers.callConstructor(FirebaseCrashlytics::class.java, ClassParameter(CrashlyticsCore::class.java, null))
    }

    @Implementation fun setUserId(id: String?) {}
    @Implementation fun setCustomKey(key: String, value: String?) {}
    @Implementation fun setCustomKey(key: String, value: Boolean) {}
    @Implementation fun log(message: String) {}
    @Implementation fun recordException(throwable: Throwable) {}
}
