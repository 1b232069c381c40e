package time

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony

/**
 * Builds the system share sheet for an item. SMS and email apps get their own extras in place of
 * the plain-text ones (a shorter text for SMS; a subject and an HTML body for email).
 */
object ShareIntentBuilder {

    fun createChooserIntent(
        intent: Intent,
        context: Context,
        intentSender: IntentSender?,
        smsExtras: Bundle?,
        emailExtras: Bundle?,
    ): Intent {
        val chooser = Intent.createChooser(intent, null, intentSender)
        val replacementExtras = Bundle()
        if (smsExtras != null) {
            Telephony.Sms.getDefaultSmsPackage(context)?.let { replacementExtras.putBundle(it, smsExtras) }
        }
        if (emailExtras != null) {
            // Every app that handles mailto: links counts as an email app.
            context.packageManager
                .queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
                .forEach { replacementExtras.putBundle(it.activityInfo.packageName, emailExtras) }
        }
        if (!replacementExtras.isEmpty) {
            chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacementExtras)
        }
        return chooser
    }
}
