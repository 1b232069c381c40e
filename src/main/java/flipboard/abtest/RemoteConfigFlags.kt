/*
 * Reads feature flags from Firebase Remote Config with a default for each flag, and fetches and
 * activates new values on request. Values fetched by fetchRemoteConfig reach the getters only
 * after activate runs on a successful fetch.
 */
package flipboard.abtest

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {
    /**
     * A key whose string value is blank, such as one absent from both fetched and default config,
     * yields the caller's default rather than Remote Config's own false.
     */
    private fun getBooleanFlag(key: String, defaultValue: Boolean): Boolean {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val rawValue = firebaseRemoteConfig.getString(key)
        if (!rawValue.isNullOrBlank()) {
            return firebaseRemoteConfig.getBoolean(key)
        }
        return defaultValue
    }

    /**
     * Same fallback for longs: an unset insert_similar_article_delay_seconds returns -1.
     */
    private fun getLongFlag(key: String, defaultValue: Long): Long {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val rawValue = firebaseRemoteConfig.getString(key)
        if (!rawValue.isNullOrBlank()) {
            return firebaseRemoteConfig.getLong(key)
        }
        return defaultValue
    }

    @JvmStatic
    fun isOpenPopupInOriginalWebView() = getBooleanFlag(
        "open_popup_in_original_web_view", true
    )

    @JvmStatic
    fun fetchRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetch()
            .addOnCompleteListener(this::onFetchComplete)
    }

    /**
     * A failed fetch skips activation and leaves the previously active values in place.
     */
    private fun onFetchComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    val isBriefingPersistentVideoAds: Boolean
        get() = getBooleanFlag(
            "briefing_show_persistent_video_ads", true
        )

    val isPartnerAdsEnabled: Boolean
        get() = getBooleanFlag("enable_ads_partner_settings", true)

    fun getInsertSimilarArticleDelaySeconds() = getLongFlag(
        "insert_similar_article_delay_seconds", -1
    )

    fun isNglForEditorialFeeds() = getBooleanFlag("enable_ngl_for_editorial_feeds", true)
}
