package logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Leaves [message] in the crash reporter's log, so a later crash report shows the steps that led
 * to it.
 */
fun textRecordException(message: String) {
    FirebaseCrashlytics.getInstance().log(message)
}
