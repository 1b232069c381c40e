/*
 * Implements BranchProvider on the Branch SDK and leaves app-specific decisions and storage to the
 * injected BranchHelper. initSession starts a session from the launching activity's intent data
 * and decodes the referring JSON into launch properties. It records whether the launch came from a
 * clicked link, saves the referring link and passes the result to the caller's callback.
 * getReferringParams reads the latest stored params without a session and decodes them the same
 * way. getBranchDeepLink wraps the SDK's callback-based short-URL generation in a flow that is
 * mapped to an Intent by the helper. The only mutable state is the first-launch flag, which the
 * session callback writes.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.feed.BranchDeepLinkProperties
import app.feed.BranchLaunchProperties
import com.flipboard.data.models.BranchProperties
import io.branch.indexing.BranchUniversalObject
import json.AppJson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import io.branch.referral.util.LinkProperties
import logging.LogTag
import io.branch.referral.Branch

/**
 * Repository for Branch functionalities, such as opening deep links and generating them.
 */
class BranchRepository(private val branchHelper: BranchHelper) : BranchProvider {

    companion object {
        private val TAG = LogTag("branch")
    }

    /**
     * Enables SDK logging whenever a repository is constructed, independent of the LogTag check.
     */
    init {
        if (LogTag.isLoggable()) Log.d(TAG.name(), "[constructor] BranchRepository created")
        Branch.enableLogging()
    }

    /**
     * Indicates whether the user opened the app for the first time via explicitly clicking on a Branch deep link.
     */
    private var openedFirstLaunchViaBranch: Boolean = false
        set(value) {
            // Every assignment is logged before it is stored, even when the value is unchanged.
            if (LogTag.isLoggable()) {
                Log.d(TAG.name(), "<openedFirstLaunchViaBranch> set to: ($value)")
            }
            field = value
        }

    override fun isOpenedFirstLaunchViaBranch(): Boolean = openedFirstLaunchViaBranch

    /**
     * Returns null when the SDK has no stored params or their JSON cannot be decoded as
     * BranchProperties.
     */
    override fun getReferringParams(context: Context): BranchDeepLinkProperties? {
        // retrieve Branch information without starting a session
        val referringParams = Branch.getAutoInstance(context.applicationContext).latestReferringParams
        if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getReferringParams] latest referring params: $referringParams") }
        val connectedSource = referringParams?.let {
            try {
                AppJson.decodeFromString<BranchProperties>(it.toString())
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        val properties = connectedSource?.let { BranchDeepLinkProperties.from(it) }
        if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getReferringParams] properties: $properties") }
        return properties
    }

    /**
     * Initializes a new Branch session.
     *
     * @param activity The calling activity.
     * @param onSessionInitialized A lambda that should be invoked when session initialization completes.
     */
    override fun initSession(
        activity: Activity,
        onSessionInitialized: (BranchLaunchProperties?) -> Unit,
    ) {
        if (LogTag.isLoggable()) { Log.d(TAG.name(), "[handleDeepLinkLaunch] handling app launch via Branch deep link") }
        // Creates or fetches the SDK instance so it is set up before sessionBuilder runs; the
        // returned instance is not used.
        Branch.getAutoInstance(activity.applicationContext)
        Branch.sessionBuilder(activity)
            .withCallback { referringParams, error ->
                var properties: BranchLaunchProperties? = null
                // On error, properties stays null, the first-launch flag keeps its previous value
                // and nothing is saved, but onSessionInitialized is still called.
                if (error == null) {
                    if (LogTag.isLoggable()) { Log.d(TAG.name(), "[handleDeepLinkLaunch] referringParams: $referringParams") }
                    val connectedSource = referringParams?.let {
                        try {
                            AppJson.decodeFromString<BranchProperties>(it.toString())
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    properties = connectedSource?.let { BranchLaunchProperties.from(it) }
                    if (LogTag.isLoggable()) { Log.d(TAG.name(), "[handleDeepLinkLaunch] properties: $properties") }
                    // True only when the payload reports a clicked link and the helper reports
                    // Branch as enabled. For example, clickedBranchLink true with isEnabled false
                    // gives false, and a missing payload also gives false.
                    openedFirstLaunchViaBranch = properties?.clickedBranchLink == true && branchHelper.isEnabled()
                    properties?.run { branchHelper.saveReferringLink(remoteId, referringLink) }
                } else {
                    if (LogTag.isLoggable()) { Log.d(TAG.name(), "[handleDeepLinkLaunch] error: $error") }
                }
                onSessionInitialized(properties)
            }
            .withData(activity.intent.data)
            .init()
    }

    override suspend fun getBranchDeepLink(context: Context, properties: BranchDeepLinkProperties): Flow<Intent> {
        if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getBranchDeepLink] generating new deep link") }
        Branch.getAutoInstance(context.applicationContext)

        // Bridges the one-shot SDK callback into a flow whose values are mapped to Intents below.
        return callbackFlow {
            val linkProperties = properties.toLinkProperties()
            if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getBranchDeepLink] linkProperties: ${linkProperties.controlParams}") }
            val shortUrlGenerator = BranchUniversalObject()
            shortUrlGenerator.generateShortUrl(context, linkProperties) { url, error ->
                if (url == null) {
                    if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getBranchDeepLink] no URL when generating short URL: ${error?.message}") }
                    cancel("There was an error creating a branch deeplink: ${error?.message}")
                }
                trySendBlocking(url)
                    .onFailure {
                        if (it != null) {
                            if (LogTag.isLoggable()) { Log.d(TAG.name(), "[getBranchDeepLink] error generating short URL", it) }
                        }
                    }
                // Closing the channel after the send completes the flow and lets awaitClose
                // return.
                channel.close()
            }
            // Keeps the producer suspended until the channel closes or the collector cancels;
            // there is nothing to release.
            awaitClose { }
        }.map { value -> branchHelper.buildIntentForUrl(context, value!!, properties) }
    }

}

/**
 * Copies the deep-link fields into Branch control parameters, adding the image and desktop URL
 * only when they are non-null. The key "\$desktop_url" is the literal $desktop_url, escaped from
 * Kotlin string templates.
 */
private fun BranchDeepLinkProperties.toLinkProperties() = LinkProperties().apply {
    addControlParameter("remote_id", remoteId)
    addControlParameter("from_user", userFromSectionId)
    addControlParameter("from_user_id", userFromId)
    addControlParameter("from_user_name", userName)
    addControlParameter("section_title", sectionTitle)
    userImageUrl?.let { addControlParameter("from_user_image", it) }
    desktopUrl?.let { addControlParameter("\$desktop_url", it) }
}
