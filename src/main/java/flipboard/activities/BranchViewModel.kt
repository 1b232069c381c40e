/*
 * Tells callers whether the provider reports that the app's first launch was opened through
 * Branch.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

import com.flipboard.branch.BranchProvider

class BranchViewModel(private val branchProvider: BranchProvider): ViewModel() {
    fun isBranchEnabled(): Boolean = branchProvider.isOpenedFirstLaunchViaBranch()
}
