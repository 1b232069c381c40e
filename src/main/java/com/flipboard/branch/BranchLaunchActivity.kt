/*
 * Acts as a pass-through launch screen that starts a Branch session on creation. When the session
 * callback delivers launch properties, which may be null, it opens the section for their remoteId
 * and then finishes itself.
 */
package com.flipboard.branch

import android.os.Bundle
import app.feed.BranchLaunchProperties
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class BranchLaunchActivity : BranchLaunchInjectBase() {
    @Inject lateinit var branchProvider: BranchProvider
    @Inject lateinit var branchHelper: BranchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        branchProvider.initSession(this) { launchAfterSession(it) }
    }

    /** Open the section and finish this activity. */
    private fun launchAfterSession(launchProperties: BranchLaunchProperties?) {
        with(branchHelper) {
            startActivity(createSectionIntent(this@BranchLaunchActivity, launchProperties?.remoteId))
        }
        finish()
    }
}
