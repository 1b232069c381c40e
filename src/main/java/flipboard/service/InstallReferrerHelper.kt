/*
 * Reads the Play install referrer once per install and turns its query string into attribution
 * data. readInstallReferrer waits for the first FeatureFlags Ready event and then connects the
 * referrer client. A successful connection parses the referrer query, may resolve a flip.it link
 * into AuthManager.flipItRedirect, records a usage event and writes campaign details to settings
 * preferences. A no-backup preference flag marks the referrer as read so that later calls return
 * at once; the flag is set only after a connection that reports OK.
 */
package flipboard.service

import android.content.Context
import auth.AuthManager
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import observers.EmptyConsumer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import text.FeatureFlags
import toolbox.RxUtils
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

object InstallReferrerHelper {
    private val installReferrerTag: Logger = Logger.create("install_referrer")
    /**
     * One hour, used by processReferrerQuery as the longest allowed gap between install start and
     * processing.
     */
    private val attributionWindowMillis: Long = TimeUnit.HOURS.toMillis(1)

    /**
     * Holds the FeatureFlags subscription until the first Ready event disposes it.
     */
    private var referrerDisposable: Disposable? = null

    fun readInstallReferrer(context: Context) {
        if (SettingsPreferences.getNoBackupPrefs().getBoolean("pref_install_referrer_is_read", false)) {
            return
        }
        referrerDisposable = FeatureFlags
                .events()
                .filter(SignedInFilter)
                .doOnNext(DisposeOnSignInConsumer(context))
                .subscribeWith(EmptyConsumer())
    }

    private fun connectInstallReferrer(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(InstallReferrerListener(referrerClient))
    }

    private fun processReferrerQuery(queryString: String, installTimestampMillis: Long) {
        installReferrerTag.debug { "query string: $queryString" }
        // The referrer is a bare query string, so it is appended to a store URL to read its
        // parameters; if that URL fails to parse, nothing is tracked or saved.
        val playStoreUrl = "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()
        if (playStoreUrl != null) {
            // the flip.it link is only followed when the install began within the attribution window
            val isWithinAttributionWindow = System.currentTimeMillis() <= installTimestampMillis + attributionWindowMillis
            val flipItUrl = playStoreUrl.queryParameter("flipit")
            if (isWithinAttributionWindow && !flipItUrl.isNullOrBlank()) {
                installReferrerTag.debug { "flip.it URL: $flipItUrl" }
                // The lengthened URL is fetched with RxUtils schedulers, and its result or error
                // settles AuthManager.flipItRedirect through the consumers below.
                RxUtils.applySchedulers(FlipboardManager.instance.getConfigProvider().lengthenUrl(flipItUrl))
                        .doOnNext(FlipitRedirectConsumer)
                        .doOnError(ErrorConsumer)
                        .subscribe(EmptyConsumer())
            }
            val campaign = playStoreUrl.queryParameter("utm_campaign")
            val source = playStoreUrl.queryParameter("utm_source")
            val medium = playStoreUrl.queryParameter("utm_medium")

            // track install details
            try {
                // Usage failures are swallowed so the preference writes below still happen; the
                // flip.it URL is logged even outside the window.
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                usageEvent.set(UsageEvent.CommonEventData.target_id, campaign)
                usageEvent.set(UsageEvent.CommonEventData.type, playStoreUrl.queryParameter("utm_content"))
                usageEvent.set(UsageEvent.CommonEventData.item_type, playStoreUrl.queryParameter("utm_term"))
                usageEvent.set(UsageEvent.CommonEventData.source, source)
                usageEvent.set(UsageEvent.CommonEventData.method, medium)
                usageEvent.set(UsageEvent.CommonEventData.url, flipItUrl)
                usageEvent.submit()
            } catch (e: Exception) {
            }

            // A null or blank source skips this step even when the medium is "seneca".
            if (medium == "seneca" && !source.isNullOrBlank()) {
                FlipboardManager.instance.clearPendingUsage()
                val settingsEdit = SettingsPreferences.getSettingsPrefs().edit()
                settingsEdit.putString("installed_version", source)
                settingsEdit.apply()
            }

            val preferences = SettingsPreferences.getSettingsPrefs()
            val edit = preferences.edit()
            if (source == "briefing") {
                edit.putBoolean("from_briefing", true)
            }

            // Campaign is written for every parsed referrer; a null value removes the key, because
            // SharedPreferences treats a null putString as a remove.
            edit.putString("campaign", campaign)
            edit.apply()
        }
    }

    private class InstallReferrerListener(private val client: InstallReferrerClient) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            when (responseCode) {
                // Other response codes leave the read flag unset and only end the connection.
                InstallReferrerClient.InstallReferrerResponse.OK -> {

                    installReferrerTag.debug { "InstallReferrer connected" }

                    val response = client.installReferrer

                    val begin = response.installBeginTimestampSeconds
                    val query = response.installReferrer

                    // A blank referrer skips parsing, but the read flag below is still set, so the
                    // referrer is not requested again.
                    if (!query.isNullOrBlank()) {
                        // The install start arrives in seconds; for example, 1,700 s becomes
                        // 1,700,000 ms.
                        val installTimestampMillis = TimeUnit.SECONDS.toMillis(begin)
                        processReferrerQuery(query, installTimestampMillis)
                    }

                    val preferences = SettingsPreferences.getNoBackupPrefs()
                    val edit = preferences.edit()
                    edit.putBoolean("pref_install_referrer_is_read", true)
                    edit.apply()

                    client.endConnection()
                }
                else -> {
                    client.endConnection()
                }
            }
        }

        /**
         * A dropped connection is ignored and no retry is made.
         */
        override fun onInstallReferrerServiceDisconnected() {}
    }

    private object FlipitRedirectConsumer : Consumer<LengthenURLResponse> {
        override fun accept(it: LengthenURLResponse) {
            installReferrerTag.debug { "lengthen URL response: $it" }
            val savedPrefs = SettingsPreferences.getSettingsPrefs().edit()
            // Saves the response's toString form, then emits the response and completes the
            // subject.
            savedPrefs.putString("key_playstore_flipit_redirect", it.toString())
            savedPrefs.apply()
            AuthManager.flipItRedirect.onNext(it)
            AuthManager.flipItRedirect.onComplete()
        }
    }

    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // A failed lengthen call ends the subject with that error instead of a value.
            AuthManager.flipItRedirect.onError(it)
        }
    }

    private object SignedInFilter : Predicate<FeatureFlags.Event> {
        /**
         * Lets through only FeatureFlags Ready events.
         */
        override fun test(it: FeatureFlags.Event): Boolean = it is FeatureFlags.Event.Ready
    }

    private class DisposeOnSignInConsumer(private val context: Context) : Consumer<FeatureFlags.Event> {
        override fun accept(it: FeatureFlags.Event) {
            // Starts the connection, then disposes and clears the subscription held in
            // referrerDisposable.
            connectInstallReferrer(context)
            referrerDisposable?.dispose()
            referrerDisposable = null
        }
    }
}
