/*
 * Picks the BranchProvider the app uses from a string stored in shared preferences. With no stored
 * minimum version, or when VersionUtils.isSameVersion returns true for "4.3.40" against the stored
 * value, the helper is wrapped in a BranchRepository; otherwise a stub is returned that reports no
 * session, link or referral data.
 */
package app.di

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.feed.BranchDeepLinkProperties
import app.feed.BranchLaunchProperties
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchRepository
import text.VersionUtils
import kotlinx.coroutines.flow.Flow

/**
 * Creates the Branch provider, or a no-op one when a min app version is configured
 * and the app version check against it fails.
 */
class BranchSdkFactory {

    fun createBranchSdk(
        branchHelper: BranchHelper,
        sharedPrefs: SharedPreferences
    ): BranchProvider {
        val minAppVersion = sharedPrefs.getString(
            "pref_key_config_string_enable_branch_sdk_min_app_version",
            null
        )

        // A missing preference places no restriction, so the real provider is the default.
        return if (minAppVersion == null ||
            VersionUtils.isSameVersion("4.3.40", minAppVersion)
        ) {
            BranchRepository(branchHelper)
        } else {
            NoOpBranchSdk()
        }
    }

    /**
     * Stub provider: every call returns at once with null or false, so callers take their
     * no-Branch paths.
     */
    private class NoOpBranchSdk : BranchProvider {

        private var initialized = false

        override fun initSession(
            activity: Activity,
            onSessionInitialized: (BranchLaunchProperties?) -> Unit
        ) {
            // The callback runs synchronously on the caller's thread with null, so code waiting
            // for session setup still continues.
            onSessionInitialized.invoke(null)
        }

        override suspend fun getBranchDeepLink(
            context: Context,
            properties: BranchDeepLinkProperties
        ): Flow<Intent>? {
            return null
        }

        override fun getReferringParams(context: Context): Nothing? {
            return null
        }

        /**
         * Returns the field, which starts false.
         */
        override fun isOpenedFirstLaunchViaBranch(): Boolean {
            return initialized
        }
    }
}
