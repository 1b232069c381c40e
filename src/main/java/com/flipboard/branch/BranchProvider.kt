package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.feed.BranchDeepLinkProperties
import app.feed.BranchLaunchProperties
import kotlinx.coroutines.flow.Flow

/**
 * BranchLaunchActivity receives this by injection and BranchRepository implements it. In
 * BranchRepository, initSession passes null to its callback when Branch reports an error or the
 * params cannot be decoded.
 */
interface BranchProvider {
    /**
     * Returns the latest Branch referrer properties, if there were any.
     */
    fun getReferringParams(context: Context): BranchDeepLinkProperties?

    /**
     * Whether this app launch was initialized via a Branch deep link for the first time. As opposed to reopening via
     * previously stored a Branch deep link.
     */
    fun isOpenedFirstLaunchViaBranch(): Boolean

    /**
     * Handles this initial app launch via a Branch deep link.
     */
    fun initSession(activity: Activity, onSessionInitialized: (BranchLaunchProperties?) -> Unit)

    /**
     * Generate a deep link via Branch.
     *
     * @param context the context or application
     * @param properties the properties related to the link generation
     *
     * @return a flow which emits intents that should be launched
     */
    suspend fun getBranchDeepLink(context: Context, properties: BranchDeepLinkProperties): Flow<Intent>?
}
