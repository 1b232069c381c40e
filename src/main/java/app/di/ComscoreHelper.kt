/*
 * Registers a comScore publisher configuration whose persistent labels describe the current user,
 * then starts the analytics library; later login changes rewrite those labels. start must run
 * before notifyUserChanged, because the latter looks up the configuration that start added under
 * the same publisher id string.
 */
package app.di

import android.content.Context
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.service.FlipboardManager
import flipboard.util.Logger

object ComscoreHelper {
    private val log = Logger.createLogger("ComscoreHelper")
    private const val CS_FP_DM_MOBILE = "cs_fpdm"
    private const val CS_FP_DT = "cs_fpdt"
    private const val CS_FP_DT_PHONE = "*null"
    private const val CS_FPID = "cs_fpid"
    private const val CS_FPID_UNDEFINED = "*null"
    private const val CS_FPIT = "cs_fpit"

    fun start(context: Context) {
        log.d("Start Comscore library")
        val publisherBuilder: PublisherConfiguration.Builder = PublisherConfiguration.Builder()
                .publisherId("YOUR_PUBLISHER_ID")
        publisherBuilder.persistentLabels(buildMap {
            // Anonymous users get the "*null" marker instead of a user id, and "lo" rather than
            // "li" as the login state label.
            this[CS_FPID] = if (FlipboardManager.instance.user.isAnonymous) CS_FPID_UNDEFINED else FlipboardManager.instance.user.userId
            this[CS_FPIT] = if (FlipboardManager.instance.user.isAnonymous) "lo" else "li"
            this[CS_FP_DM_MOBILE] = CS_FPID_UNDEFINED
            this[CS_FP_DT] = CS_FP_DT_PHONE
        })
        Analytics.getConfiguration().addClient(publisherBuilder.build())
        Analytics.start(context)
    }

    fun notifyUserChanged(userId: String, isLoggedIn: Boolean) {
        log.d("User updated, userId: $userId, isLoggedIn: $isLoggedIn")
        val config = Analytics.getConfiguration().getPublisherConfiguration("YOUR_PUBLISHER_ID")
        // Same mapping as in start, but driven by the isLoggedIn argument instead of the current
        // user object.
        config.setPersistentLabel(CS_FPID, if (isLoggedIn) userId else CS_FPID_UNDEFINED)
        config.setPersistentLabel(CS_FPIT, if (isLoggedIn) "li" else "lo")
        // Sent after both labels are set, so the event carries the new values.
        Analytics.notifyHiddenEvent()
    }
}
