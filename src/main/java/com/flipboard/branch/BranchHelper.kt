/*
 * Defines the app-side hooks the Branch integration relies on: a feature toggle, storing a
 * referring link, and building Intents from a short URL or a section id.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import app.feed.BranchDeepLinkProperties

interface BranchHelper {
    fun isEnabled(): Boolean

    fun buildIntentForUrl(
        context: Context,
        branchUrl: String,
        properties: BranchDeepLinkProperties
    ): Intent

    fun saveReferringLink(
        remoteId: String?,
        referringLink: String?
    )

    fun createSectionIntent(
        context: Context,
        sectionIdToOpen: String?
    ): Intent
}
