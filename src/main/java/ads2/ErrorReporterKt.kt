/*
 * Records a caught throwable in Crashlytics as a non-fatal error, first setting the optional extra
 * text and the foreground state as custom keys.
 */
@file:JvmName("ErrorReporterKt")

package ads2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import text.FeatureFlags

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    FirebaseCrashlytics.getInstance().apply {
        // Custom keys persist for the session, so an earlier extraInfo stays attached when a later
        // call passes null.
        extraInfo?.let { setCustomKey("extraInfo", it) }
        setCustomKey("is_in_foreground", FeatureFlags.isInForeground())
        recordException(throwable)
    }
}

@JvmName("logNonFatalOf") fun Throwable.logNonFatal(extraInfo: String? = null) = logNonFatal(this, extraInfo)
